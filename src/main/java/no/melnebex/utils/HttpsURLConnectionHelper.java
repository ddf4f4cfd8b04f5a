/*
 * Sends HTTP POST requests (plain form bodies, raw byte uploads and multipart uploads) and builds
 * a lowercase hex MD5 request key from the stored user id. getPostData and both uploadFile
 * overloads get a configured connection from getConnection; uploadleFiles opens and configures its
 * own. The multipart writers share the instance fields end, twoHyphens and boundary with
 * joinParams, which appends the text fields after any file parts. Responses are collected into one
 * string, and failures are rethrown wrapped in a plain Exception.
 */
package no.melnebex.utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class HttpsURLConnectionHelper {
    /**
     * CRLF, which multipart framing needs after every delimiter, header and part body.
     */
    private String end = "\r\n";
    private String twoHyphens = "--";
    /**
     * Must match the boundary in each multipart Content-Type header. Parts are separated by
     * twoHyphens + boundary + end, and a body is closed by twoHyphens + boundary + twoHyphens.
     */
    private String boundary = "--------174211871619718";

    // Derives the request key from the user id via a double MD5
    public static String getKey(Context context) {
        try {
            // The first hash covers the user id joined with a fixed suffix and yields 32 hex
            // characters.
            String md5 = toMD5(AppConfiguration.getUserId(context) + "KEY_SALT_PLACEHOLDER");
            // Prepends the first six hex characters, so "abcdef12…" (32 chars) becomes
            // "abcdefabcdef12…" (38 chars), which is then hashed again.
            md5 = md5.substring(0, 6) + md5;
            return toMD5(md5);
        } catch (NoSuchAlgorithmException e) {
            // When MD5 is unavailable, callers get an empty key instead of an exception.
            return "";
        }
    }

    /* MD5 */
    public static String toMD5(String text) throws NoSuchAlgorithmException {
        MessageDigest md;
        md = MessageDigest.getInstance("MD5");
        // String.getBytes() uses the platform default charset, so non-ASCII input hashes the same
        // only where that charset matches.
        md.update(text.getBytes());
        byte[] md5hash = md.digest();
        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < md5hash.length; i++) {
            // Widening a signed byte gives -128..127. Adding 256 maps negatives to 128..255, which
            // always print as two hex digits. Only 0..15 need a leading "0": byte -1 gives "ff"
            // and byte 10 gives "0a". Each byte yields exactly two characters, 32 in all.
            int intTmp = md5hash[i];
            if (intTmp < 0) {
                intTmp += 256;
            } else if (intTmp < 16) {
                hexString.append("0");
            }
            hexString.append(Integer.toHexString(intTmp));
        }
        return hexString.toString();

    }

    /**
     * Get Post Data
     *
     * @param url      Url
     * @param postData postData
     * @return response data
     * @throws Exception
     */
    public String getPostData(String url, String postData) throws Exception {
        StringBuffer strbuf = new StringBuffer();
        HttpURLConnection con = null;
        InputStream is = null;
        BufferedReader br = null;
        DataOutputStream dos = null;
        try {
            con = getConnection(new URL(url));
            // Replaces the 60 s connect and 120 s read timeouts set by getConnection.
            con.setConnectTimeout(30000);//设置连接超时时间
            con.setReadTimeout(30000);
            dos = new DataOutputStream(con.getOutputStream());// 输出
            // The content type stays application/x-www-form-urlencoded, so postData must already
            // be encoded, e.g. "a=1&b=2".
            dos.write(postData.getBytes("UTF-8"));
            dos.flush();

            // Any status but 200 fails, including other 2xx codes. The exception is caught just
            // below and wrapped again.
            if (200 != con.getResponseCode()) {
                con.disconnect();
                throw new Exception("Fail when connect:" + url);
            }
            is = con.getInputStream();// 请求
            br = new BufferedReader(new InputStreamReader(is));
            String res = "";
            // readLine drops line terminators, so a response "a\nb" is returned as "ab".
            while ((res = br.readLine()) != null) {
                strbuf.append(res);
            }
            con.disconnect();
        } catch (Exception e) {
            throw new Exception(e);
        } finally {
            // Closing runs after success and after failure. A close error is thrown in place of
            // any exception already propagating.
            try {
                if (br != null) {
                    br.close();
                }
                if (dos != null) {
                    dos.close();
                }
            } catch (Exception e) {
                throw new Exception(e);
            }
        }
        // Logs the whole response body under tag "TAG".
        Log.i("TAG", "s=" + strbuf.toString());
        return strbuf.toString();
    }

    /**
     * Upload single image file
     *
     * @param picFile
     * @param postData
     * @return
     * @throws Exception
     */
    public String uploadFile(byte[] picFile, String postData)
            throws Exception {
        StringBuffer strbuf = new StringBuffer();
        String url = AppConfiguration.BASE_DOMAIN + "upload.php";
        HttpURLConnection con = null;
        InputStream is = null;
        BufferedReader br = null;
        DataOutputStream dos = null;
        try {
            // The body is postData followed directly by the raw file bytes, with no separator. It
            // is sent under getConnection's form-urlencoded type and 60 s / 120 s timeouts.
            con = getConnection(new URL(url));
            dos = new DataOutputStream(con.getOutputStream());// 输出
            dos.write(postData.getBytes("UTF-8"));
            dos.write(picFile);
            dos.flush();
            if (200 != con.getResponseCode()) {
                con.disconnect();
                throw new Exception("Fail when connect:" + url);
            }
            is = con.getInputStream();// 请求
            br = new BufferedReader(new InputStreamReader(is));
            String res = "";
            while ((res = br.readLine()) != null) {
                strbuf.append(res);
            }
            con.disconnect();
        } catch (Exception e) {
            throw new Exception(e);
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
                if (dos != null) {
                    dos.close();
                }
            } catch (Exception e) {
                throw new Exception(e);
            }
        }
        Log.i("TAG", "s=" + strbuf.toString());
        return strbuf.toString();
    }

    /**
     * Upload multiple file
     *
     * @param filePaths
     * @param fileNames
     * @param postData
     * @throws Exception
     */
    public void uploadleFiles(String[] filePaths, String[] fileNames, List<String[]> postData) throws Exception {
        String uri = AppConfiguration.BASE_DOMAIN;
        String urlStr = uri + "upload_multiple.php";
        try {
            URL url = new URL(urlStr);
            // This connection sets no timeouts, so the platform defaults apply.
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setRequestMethod("POST");
            con.setRequestProperty("Connection", "Keep-Alive");
            con.setRequestProperty("Charset", "UTF-8");
            con.setRequestProperty("Content-Type",
                    "multipart/form-data;" + "boundary=" + boundary);
            DataOutputStream ds = new DataOutputStream(con.getOutputStream());
            // fileNames is indexed in step with filePaths and must be at least as long; otherwise
            // the index error is wrapped and thrown.
            for (int i = 0; i < filePaths.length; i++) {
                String file = filePaths[i];
                ds.writeBytes(twoHyphens + boundary + end);
                // Parts are named filename0, filename1, … by position and carry no Content-Type
                // header.
                ds.writeBytes("Content-Disposition: form-data; "
                        + "name=\"" + "filename" + i + "\";filename=\"" + fileNames[i] + "\"" + end + end);
                FileInputStream fStream = new FileInputStream(file);
                int bufferSize = 1024;
                byte[] buffer = new byte[bufferSize];
                int length = -1;
                // Copies the file in chunks of up to 1024 bytes, writing only the bytes each read
                // returned.
                while ((length = fStream.read(buffer)) != -1) {
                    ds.write(buffer, 0, length);
                }
                ds.writeBytes(end);
                fStream.close();
            }
            // joinParams opens with its own delimiter, so the text fields follow the last file
            // part directly.
            ds.write(joinParams(postData).getBytes("UTF-8"));
            ds.writeBytes(twoHyphens + boundary + twoHyphens + end);
            ds.flush();

            // get response
            InputStream is = con.getInputStream();
            StringBuffer b = new StringBuffer();
            int ch;
            while ((ch = is.read()) != -1) {
                // Each byte becomes one char, so multi-byte UTF-8 text is not decoded as such.
                b.append((char) ch);
            }
            String ret = b.toString();
            if (ret.contains("successfully")) {
                // With "successfully\nurl = /a.png\n", l points just past "url =" and h at the
                // next newline, giving "/a.png". If no newline follows, h is -1 and substring
                // throws.
                int l = ret.indexOf("url =") + 5;
                int h = ret.indexOf("\n", l);
                String savedPath = ret.substring(l, h).trim();
                System.out.println(savedPath);
            }
            ds.close();
        } catch (Exception e) {
            throw new Exception(e);
        }

    }

    /**
     * Upload file
     *
     * @param picFile
     * @param image_name
     * @param postData
     * @param keyname
     * @return
     * @throws Exception
     */
    public String uploadFile(byte[] picFile, String image_name, List<String[]> postData, String keyname)
            throws Exception {
        String uri = AppConfiguration.BASE_DOMAIN;
        String urlStr = uri + "upload.php";
        URL url = new URL(urlStr);
        // Called outside the try, so its exceptions are not wrapped a second time.
        HttpURLConnection con = getConnection(url);
        DataOutputStream dos = null;
        BufferedReader br = null;
        try {
            // Upload image file
            con.setRequestProperty("Content-Type",
                    "multipart/form-data;" + "boundary=" + boundary);
            dos = new DataOutputStream(con.getOutputStream());
            StringBuffer sb = new StringBuffer();
            sb.append(twoHyphens + boundary + end);
            sb.append("Content-Disposition: form-data; name=\"" + keyname
                    + "\";filename=\"" + image_name + "\"" + end);
            // Every file part is labelled image/png, whatever picFile holds.
            sb.append("Content-Type: image/png " + end);
            sb.append(end);
            dos.write(sb.toString().getBytes("UTF-8"));
            dos.write(picFile);
            // Ends the file part before the text fields begin.
            dos.writeBytes(end);
            dos.write(joinParams(postData).getBytes("UTF-8"));
            dos.flush();
            // No status check here; error statuses surface only as exceptions from getInputStream.
            InputStream is = con.getInputStream();
            StringBuffer strbuf = new StringBuffer();
            br = new BufferedReader(new InputStreamReader(is));
            String res;
            while ((res = br.readLine()) != null) {
                strbuf.append(res);
            }
            return strbuf.toString();
        } catch (Exception e) {
            throw new Exception(e);
        } finally {
            try {
                if (dos != null) {
                    dos.close();
                }
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                // Close failures are only printed and do not replace the returned value.
                e.printStackTrace();
            }
        }
    }

    private HttpURLConnection getConnection(URL url) throws Exception {
        try {
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(60000);
            // Reads may block up to 120 s; getPostData lowers both timeouts to 30 s.
            con.setReadTimeout(120000);
            con.setRequestMethod("POST");
            con.setUseCaches(false);
            con.setDoOutput(true);
            con.setDoInput(true);
            // A static setting: it changes the default for every HttpURLConnection created later
            // in the process.
            HttpURLConnection.setFollowRedirects(true);
            con.setInstanceFollowRedirects(true);
            con.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 5.1; rv:2.0b6) Gecko/20100101 Firefox/4.0b6");
            // Default body type. Multipart callers must override it before writing.
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            return con;
        } catch (ProtocolException e) {
            throw new Exception(e);
        } catch (IOException e) {
            throw new Exception(e);
        }
    }

    //Splice post arg
    private String joinParams(List<String[]> postData) {
        // Each entry is {name, value}; an array shorter than two throws. For [{"a","1"}] the
        // result is "--B\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\n1\r\n--B\r\n", then
        // the fixed trailing field. Null postData yields only that trailing field.
        StringBuffer sb = new StringBuffer();
        sb.append(twoHyphens + boundary + end);
        if (null != postData) {
            for (String[] aData : postData) {
                String key = aData[0];
                String value = aData[1];
                sb.append("Content-Disposition: form-data; name=\"" + key + "\"" + end);
                sb.append(end);
                sb.append(value + end);
                sb.append(twoHyphens + boundary + end);
            }
        }
        // Always adds a field whose name is a single space and whose value is "1".
        sb.append("Content-Disposition: form-data; name=\" \"" + end);
        sb.append(end);
        sb.append("1" + end);
        sb.append(twoHyphens + boundary + end);
        // Ends with a blank line and no closing "--" marker; uploadleFiles writes one after this.
        sb.append(end);
        return sb.toString();
    }
}
