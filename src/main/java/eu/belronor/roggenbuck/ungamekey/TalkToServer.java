/*
 * Fetches one feed off the main thread and reports back on it. doInBackground builds the address
 * and reads the body. onPostExecute then passes that text, or null on any I/O failure, to the
 * listener. It also hands over the site and addlink strings given at construction, which this
 * class never reads itself.
 */
package eu.belronor.roggenbuck.ungamekey;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * Reads the whole answer at url in the background, as UTF-8 lines joined by newlines, and hands it
 * with site and addlink to onNetworkTaskCompleted; the result is null when the read fails.
 * When the system property "feeds" is set, it takes the place of the URL's leading "https://".
 */
public class TalkToServer extends AsyncTask<Void, Void, String> {
    private final onCompleted listener;
    private final String url;
    private final String site;
    private final String addlink;

    public TalkToServer(onCompleted listener, String url, String site, String addlink) {
        this.listener = listener;
        this.url = url;
        this.site = site;
        this.addlink = addlink;
    }

    @Override
    protected String doInBackground(Void... params) {
        String feeds = System.getProperty("feeds");
        String address = feeds != null && url.startsWith("https://") ? feeds + url.substring(8) : url;
        StringBuilder answer = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new URL(address).openStream(), "UTF-8"))) {
            String line;
            while ((line = br.readLine()) != null)
                answer.append(line).append('\n');
        } catch (IOException e) {
            return null;
        }
        return answer.toString();
    }

    @Override
    protected void onPostExecute(String result) {
        listener.onNetworkTaskCompleted(result, site, addlink);
    }
}
