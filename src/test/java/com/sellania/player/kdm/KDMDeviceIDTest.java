/*
 * Checks how KDMDeviceID.getDeviceID builds an id for each CompanyType. TCL, KONKA and HAIER take
 * theirs from system properties, CHANGHONG, COOCAA and LETV share one 32-digit upper-case hex body
 * under different four-letter prefixes, and OTHER, DOMY and TOSHIBA give null. The properties are
 * cleared after each test so that one test's ids never reach another.
 */
package com.sellania.player.kdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sellania.player.kdm.KDMDeviceID.CompanyType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KDMDeviceIDTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@After
	public void clearIds() {
		System.clearProperty("tcl.deviceid");
		System.clearProperty("konka.serial");
		System.clearProperty("yunos.clouduuid");
	}

	@Test
	public void vendorServicesGiveTheirIds() {
		System.setProperty("tcl.deviceid", " TCL 0042 ");
		System.setProperty("konka.serial", "KK_2020_0042_A");
		System.setProperty("yunos.clouduuid", "cloud-7");
		// Spaces are stripped, so " TCL 0042 " gives TCL0042.
		assertEquals("TCL0042", KDMDeviceID.getDeviceID(context, CompanyType.TCL));
		// The last underscore-separated part is dropped, so KK_2020_0042_A gives KK_2020_0042.
		assertEquals("KK_2020_0042", KDMDeviceID.getDeviceID(context, CompanyType.KONKA));
		// HAIER puts HAIE in front of the cloud uuid.
		assertEquals("HAIEcloud-7", KDMDeviceID.getDeviceID(context, CompanyType.HAIER));
	}

	@Test
	public void otherVendorsHashTheMacAddress() {
		String hong = KDMDeviceID.getDeviceID(context, CompanyType.CHANGHONG);
		assertTrue(hong, hong.matches("HONG[0-9A-F]{32}"));
		assertEquals("COCA" + hong.substring(4), KDMDeviceID.getDeviceID(context, CompanyType.COOCAA));
		assertEquals("LETV" + hong.substring(4), KDMDeviceID.getDeviceID(context, CompanyType.LETV));
	}

	@Test
	public void noIdWhereTheVendorOrItsServiceHasNone() {
		assertNull(KDMDeviceID.getDeviceID(context, CompanyType.OTHER));
		assertNull(KDMDeviceID.getDeviceID(context, CompanyType.DOMY));
		assertNull(KDMDeviceID.getDeviceID(context, CompanyType.TOSHIBA));
		assertNull(KDMDeviceID.getDeviceID(context, CompanyType.TCL));
		assertNull(KDMDeviceID.getDeviceID(context, CompanyType.KONKA));
		assertNull(KDMDeviceID.getDeviceID(context, CompanyType.HAIER));
		// A HAIER value of FALSE and a KONKA serial with no underscore both give null.
		System.setProperty("yunos.clouduuid", "FALSE");
		System.setProperty("konka.serial", "KK20200042");
		assertNull(KDMDeviceID.getDeviceID(context, CompanyType.HAIER));
		assertNull(KDMDeviceID.getDeviceID(context, CompanyType.KONKA));
	}
}
