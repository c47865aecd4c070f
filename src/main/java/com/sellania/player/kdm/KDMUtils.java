/*
 * Static helpers for the KDM code. They cut text between two markers, replace literal substrings,
 * format an MD5 digest as uppercase hex, and keep a one-shot callback latch. They also run a shell
 * command and read the first line of its output, report on a server process and port 5001, and
 * copy a bundled asset into app-private storage. The latch flag is the only state the helpers
 * share.
 */
package com.sellania.player.kdm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;

@SuppressLint("NewApi")
public class KDMUtils {

    private static final String TAG = "KDMUtils";

    /**
     * substring returns the text after the first attr, up to the first end that follows it. For
     * example, ("id=42;x", "id=", ";") gives b=3, substr "42;x" and e=2, so it returns "42". It
     * returns null when str is null or empty, when attr or end is absent, or when end comes right
     * after attr, because e must be greater than 0.
     */
    @SuppressLint("NewApi")
    public static String substring(String str, String attr, String end) {
        if (null != str && !str.isEmpty()) {
            String substr = null;
            int b = str.indexOf(attr);
            if (-1 == b) {
                return null;
            }
            b += attr.length();
            substr = str.substring(b);
            if (null != substr) {
                int e = substr.indexOf(end);
                if (e > 0) {
                    return substr.substring(0, e);
                }
            }
        }
        return null;
    }

    /**
     * Replaces every occurrence literally, not as a regex, scanning left to right, and never
     * rescans inserted text. For example, ("a&amp;b", "&amp;", "&") gives "a&b". Source must be
     * non-null and search non-empty.
     */
    public static String replace(String source, String search, String replace) {
        int sind = -1;
        String aux = "";
        String s = source;
        // Each pass consumes the text up to and including one match; the final pass appends the
        // rest and empties s.
        while (!s.equals("")) {
            sind = s.indexOf(search);
            if (sind != -1) {
                aux = aux + s.substring(0, sind) + replace;
                s = s.substring(sind + search.length());
            } else {
                aux = aux + s;
                s = "";
            }
        }
        return aux;
    }

    /**
     * The digits are uppercase, so the digest string uses A to F.
     */
    private final static char[] hexDigits = {'0', '1', '2', '3', '4',
            '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    public static String md5sum(String content) {
        if (null == content || content.isEmpty()) {
            Log.w(TAG, "content Invalid!");
            return null;
        }
        try {
            MessageDigest mDigest = MessageDigest
                    .getInstance("MD5");
            // getBytes uses the platform default charset, so the hash of non-ASCII text depends on
            // it.
            mDigest.update(content.getBytes());
            byte[] output = mDigest.digest();

            int j = output.length;
            char str[] = new char[j * 2];
            int k = 0;
            for (int i = 0; i < j; i++) {
                byte byte0 = output[i];
                // >>> binds tighter than &, so the high nibble is masked after the sign-extending
                // shift. For a byte of -1, 0xFFFFFFFF >>> 4 is 0x0FFFFFFF, and & 0xf gives 15,
                // which is 'F'. A 16-byte digest yields 32 characters.
                str[k++] = hexDigits[byte0 >>> 4 & 0xf];
                str[k++] = hexDigits[byte0 & 0xf];
            }
            return new String(str);
        } catch (Exception e) {
            e.printStackTrace();

        }
        return null;
    }

    private static boolean callback = true;

    /**
     * Passing false returns true only on the first call after the latch is re-armed. Passing true
     * re-armed the latch and returns false. The sequence false, false, true, false returns true,
     * false, false, true.
     */
    public synchronized static boolean whetherCallback(boolean v) {
        if (!v) {
            if (callback) {
                callback = false;
                return true;
            }
        } else {
            callback = true;
        }
        return false;
    }

    /**
     * Runs the argument vector, waits for the process to exit, and returns the first line of its
     * standard output. It returns null when there is no output; on any exception it prints the
     * stack trace and returns whatever line it had read before.
     */
    public static String processCmd(String[] param) {
        String str = null;
        try {
            InputStream in = null;
            BufferedReader read = null;
            Process pro = Runtime.getRuntime().exec(param);

            if (null != pro) {
                pro.waitFor();
                in = pro.getInputStream();
                if (null != in) {
                    read = new BufferedReader(new InputStreamReader(in));
                    if (null != read) {
                        str = read.readLine();
                    }
                }

            }
            // param[2] is logged, so callers pass the sh, -c, script form of at least three
            // elements.
            Log.d(TAG, param[2]);
            if (null != str) {
                Log.d(TAG, str);
            } else {
                Log.d(TAG, "null");
            }
            if (null != read) {
                read.close();
            }
            if (null != in) {
                in.close();
            }
            if (null != pro) {
                pro.destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * The report has two lines: the first matching ps line or a not-running message, then the
     * first netstat line that mentions :5001 or a no-port message.
     */
    public static String CheckKdmServer(Context context) {
        String result = null;
        String installed = processCmd(new String[]{"/system/bin/sh",
                "-c", "ps | grep kdmServer"});
        String port = processCmd(new String[]{"/system/bin/sh", "-c",
                "netstat | grep :5001"});
        if (null != installed) {
            result = installed + "\n";
        } else {
            result = "kdmServer isn`t running.\n";
        }
        if (null != port) {
            result += port;
        } else {
            result += "No listening port:5001";
        }
        return result;
    }

    /**
     * Copies the asset srcFile to filesDir/destFile. It first creates every folder named by the
     * "/"-separated parts of destFile except the last one, so "kdm/conf/a.xml" creates kdm and
     * then kdm/conf. It returns false if the asset cannot be opened or any write fails.
     */
    public static boolean prepareFile(Context context, String srcFile, String destFile) {
        boolean success = false;
        InputStream myInput = null;
        FileOutputStream myOutput = null;
        File Folder = context.getFilesDir();
        String[] children = null;

        children = destFile.split("/");

        try {
            myInput = context.getAssets().open(srcFile);
        } catch (IOException e) {
            Log.e(TAG, e.toString());
            return success;
        }
        for (int i = 0; i < children.length - 1; ++i) {
            Log.i(TAG, i + ".child: " + children[i]);
            File F = new File(Folder, children[i]);
            if (!F.exists()) {
                Log.i(TAG, i + ".mkdir: " + children[i]);
                F.mkdirs();
            }

            Folder = F;
        }
        try {
            myOutput = new FileOutputStream(new File(context.getFilesDir(), destFile));

            // The number of bytes to copy is taken from available() on the asset stream, and the
            // loop counts it down by each read.
            int size = myInput.available();

            int max_size = 8094;
            byte[] buffer = new byte[max_size];

            while (size > 0) {
                // 每次循环最多写max_size长度的文件
                int real_size = myInput.read(buffer, 0, max_size);
                myOutput.write(buffer, 0, real_size);
                size -= real_size;
            }

            myOutput.close();
            myInput.close();
            success = true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return success;
    }
}
