/*
 * Serves a WebView's page and its resources straight out of a zip archive instead of from disk.
 * The constructor opens the archive and records the file URL prefix that requests for its contents
 * arrive under. shouldInterceptRequest strips that prefix and hands the rest of the path to
 * getUrlFromZip, which wraps the matching entry's stream in a response.
 */
package com.nordenia.stencil.lib.ui.resource.htmlviewer;

import android.annotation.SuppressLint;
import android.util.Log;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.nordenia.stencil.lib.ui.util.MimeUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@SuppressLint("NewApi")
class JellyBeanWebViewClient extends WebViewClient {

    private static final String TAG = JellyBeanWebViewClient.class.getName();

    private ZipFile zfile;

    private String pathPrefix;

    static final String INDEX_FILE = "index.html";

    public JellyBeanWebViewClient(String path) throws IOException {
        zfile = new ZipFile(path);

        //the request for shouldInterceptRequest is
        // prefixed with this...
        pathPrefix = "file://" + path + "/";

    }

    /**
     * Returns null when the entry is absent or cannot be opened, and the WebView then handles the
     * request itself.
     */
    private WebResourceResponse getUrlFromZip(String url) {
        WebResourceResponse response = null;
        ZipEntry zentry = zfile.getEntry(url);
        if (zentry != null) {
            String mimeType = MimeUtils.getType(url);
            String encoding = "utf-8";
            try {
                InputStream data = zfile.getInputStream(zentry);
                response = new WebResourceResponse(mimeType, encoding, data);
            } catch (IOException e) {
                Log.e(TAG, "Can't open file " + url + " in " + zfile.getName(), e);
            }
        } else {
            Log.e(TAG, "Can't found " + url + " in " + zfile.getName());
        }
        return response;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

        WebResourceResponse urlFromZip;
        if (url.equals(pathPrefix)) {
            //cuando entra la primera vez sin resources
            urlFromZip = getUrlFromZip(INDEX_FILE);
        } else if (url.startsWith(pathPrefix)) {
            String path = url.substring(pathPrefix.length());
            urlFromZip = getUrlFromZip(path);
        } else {
            urlFromZip = super.shouldInterceptRequest(view, url);
        }
        return urlFromZip;
    }
}
