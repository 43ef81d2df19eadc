/*
 * Builder-style HTTP client: the setters accumulate the URL, query pairs, headers and an optional
 * body, and exec appends the encoded query string and stores the response body. _request picks
 * POST with raw bytes when setPostData was used, otherwise POST with form lines when post params
 * exist, otherwise GET. It follows 3xx responses through the Location header recursively. Only a
 * 2xx leaves a non-null response, and resultcode always holds the status of the last hop.
 */
package jp.ne.taldevo.helpcall.type13m.tester;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class HttpQuery {
    /**
     * One key/value pair; the lists keep insertion order and duplicates, and they are never
     * cleared, so repeated exec calls resend everything added so far.
     */
    private class QueryKV {
        public String key;
        public String value;
        public QueryKV(String key, String value){
            this.key = key;
            this.value = value;
        }
    }
    private byte[] response;

    private List<QueryKV> query_params = new ArrayList<QueryKV>();
    private List<QueryKV> post_params = new ArrayList<QueryKV>();
    private byte[] post_data = null;
    private List<String> headers = new ArrayList<String>();
    private String url = null;
    private int resultcode;

    /**
     * Each key and value is URL-encoded as UTF-8 and pairs are joined with '&', e.g. ("a b","x&y")
     * and ("k","v") give "a+b=x%26y&k=v"; an empty list gives "".
     */
    private String _getQueryString(){
        Iterator<QueryKV> i = query_params.listIterator();
        StringBuilder sb = new StringBuilder();
        QueryKV kv;
        while(i.hasNext()){
            kv = i.next();
            try {
                sb.append(
                   URLEncoder.encode(kv.key,"UTF-8")
                    + "="
                    + URLEncoder.encode(kv.value,"UTF-8")
                );
                if(i.hasNext()) sb.append('&');
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return sb .toString();
    }
    HttpQuery setParam(String key, String value){
        query_params.add(new QueryKV(key,value));
        return this;
    }
    HttpQuery setPostParam(String key, String value){
        post_params.add(new QueryKV(key,value));
        return this;
    }
    HttpQuery setHeader(String header){
        headers.add(header);
        return this;
    }
    HttpQuery exec() throws IOException {
        // The "?" is always added, so with no params the URL ends in "?". The previous response is
        // overwritten on each call.
        response = _request(url + "?" + _getQueryString());

        return this;
    }
    /**
     * Decodes with the platform default charset. response is null unless the request ended in a
     * 2xx, and then so is the string.
     */
    String getResponseByString(){
        return response == null ? null : new String(response);
    }
    static char[] byte2char(byte[] b){
        int len = b.length;
        char[] dest = new char[len];
        for( int i = 0 ; i < len ; i++ ){
            dest[i] = (char)b[i];
        }
        return dest;
    }
    /**
     * Walks headers by index until the value is null and returns the first case-insensitive key
     * match; a null key, as on a status line, never matches.
     */
    private static String _getHeader(HttpURLConnection con, String field){
        int idx = 0;
        while( con.getHeaderField(idx) != null ){
            if(field.equalsIgnoreCase(con.getHeaderFieldKey(idx))){
                return con.getHeaderField(idx);
            }
            idx++;
        }
        return null;
    }
    private byte[] _request(String urlstr) throws IOException{
        HttpURLConnection con = null;
        InputStream httpin = null;
        ByteArrayOutputStream bos = null;
        try{
            URL url = new URL(urlstr);
            con = (HttpURLConnection)url.openConnection();
            // Each header is a "Name: value" line.
            for(String header : headers){
                // The split is at the first colon and both sides are trimmed, so "X: a:b" gives
                // name "X" and value "a:b"; an entry without a colon makes substring throw.
                int colon = header.indexOf(':');
                con.addRequestProperty(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
            }
            // Raw post_data takes precedence, and post params are then ignored.
            if( post_data != null ){
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                con.connect();
                OutputStream oin = con.getOutputStream();
                oin.write(post_data);
                oin.close();
            }else if( post_params.size() > 0 ){
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                con.connect();
                Iterator<QueryKV> i = post_params.iterator();
                OutputStreamWriter out = new OutputStreamWriter(con.getOutputStream());
                while(i.hasNext()){
                    QueryKV kv = i.next();
                    // Pairs are written unencoded as "key=value" lines in the platform default
                    // charset, not joined with '&'.
                    out.write(kv.key + "=" + kv.value + "\n");
                }
                out.flush();
                out.close();
            }else{
                con.setRequestMethod("GET");
                con.connect();
            }

            resultcode = con.getResponseCode();
            byte[] buffer = new byte[1024];
            if( 200 <= resultcode && resultcode <= 299 ){
                httpin = new BufferedInputStream(con.getInputStream(), 8192);
                bos = new ByteArrayOutputStream();
                int size;
                while (true) {
                    size = httpin.read(buffer);
                    // read returns -1 at end of stream, which ends the copy.
                    if( size <= 0 )
                        break;
                    bos.write( buffer, 0, size );
                }
                return bos.toByteArray();
            } else if( 300 <= resultcode && resultcode <= 399 ){
                // follow the redirect
                String location = _getHeader(con,"Location");
                Log.d("HTTP_QUERY","Redirect to " + location );
                con.disconnect();
                if( location != null ){
                    // The recursion reuses the same headers and body but not the query string. A
                    // relative Location makes new URL fail, which surfaces as
                    // IllegalArgumentException.
                    return _request(location);
                }
                return null;

            }
        } catch(MalformedURLException ue){
            throw new IllegalArgumentException("bad url string:" + urlstr);
        }catch(IOException ie){
            throw ie;
        }finally{
            // Runs on every path, including after the 2xx body has been copied, so the connection
            // is always disconnected.
            if( bos != null ) try {bos.close();} catch (IOException e) {}
            if( httpin != null ) try {httpin.close();} catch (IOException e) {}
            if( con != null ) con.disconnect();
        }
        // Reached for 1xx, 4xx and 5xx codes, which give a null response while getResultCode still
        // reports the code.
        return null;
    }
    byte[] getResponse() {
        return response;
    }
    int getResultCode(){
        return resultcode;
    }
    HttpQuery setPostData(byte[] postdata) {
        post_data = postdata;
        return this;
    }
    HttpQuery setURL(String url) {
        this.url = url;
        return this;
    }
}
