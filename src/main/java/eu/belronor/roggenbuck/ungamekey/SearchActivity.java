/*
 * Searches several price feeds for the game name passed in the starting intent and lists the
 * matching offers sorted by price. onCreate starts one background request per feed and polls them
 * with a Handler, and each response comes back through onNetworkTaskCompleted, which sends it to
 * the CSV or XML reader by site name. Both readers keep an offer only when compareStrings accepts
 * its title, and they append to list, price and links together, so one index names the same offer
 * in all three. Once every request has finished, endRequest sorts the three lists and shows the
 * match count in the title.
 */
package eu.belronor.roggenbuck.ungamekey;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SearchActivity extends AppCompatActivity implements onCompleted{
     /**
      * Adapter rows: "name" holds the title, price and availability or server, and "op" holds the
      * site.
      */
     private final ArrayList<HashMap<String, String>> list = new ArrayList<>();
    private SimpleAdapter mAdapter;
    private ListView ls_game;
    private TextView txt_loading;
    private ProgressBar prg1;
    /**
     * Kept parallel to list and price; shareLink and the dialog read the entry at the tapped row's
     * position, which is right only while all three keep the same order.
     */
    private ArrayList<String> links = new ArrayList<>();
    private ArrayList<Double> price = new ArrayList<>();
    /**
     * Game name from the intent extra "game"; every feed title is compared with it.
     */
    private String search;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        search = getIntent().getStringExtra("game");
        setTitle(search);
        ls_game = findViewById(R.id.ls_game);
        prg1 = findViewById(R.id.prg1);
        txt_loading = findViewById(R.id.txt_loading);
        String from1[] = {"name","op"};
        int to1[] = {android.R.id.text1, android.R.id.text2};
        // Each row's "name" goes to the first text line and "op" to the second.
        mAdapter = new SimpleAdapter(this, list, android.R.layout.simple_list_item_2, from1, to1);
        // Each request starts at once; the third argument is a suffix appended to every link from
        // that feed.
        final TalkToServer[] tasks = {
                startRequest("https://www.scdkey.com/feed/productFeed/examplepartner","scdkey.com",""),
                startRequest("https://www.cdkeys.com/feeds/cdkeys_affiliate_feed_eur.txt", "cdkeys.com","?mw_aref=examplepartner"),
                startRequest("https://hrkgame.com/en/hotdeals/xml-feed/?key=YOUR_HRK_FEED_KEY&cur=EUR","hrkgame.com","#a_aid=examplepartner"),
                startRequest("https://www.gamivo.com/feed/eur/en/feed.xml","gamivo.com","?glv=YOUR_GAMIVO_AFFILIATE_ID")
        };
        // Shows only the task count until the first poll replaces it with "done/total".
        txt_loading.setText(String.valueOf(tasks.length));
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Counts finished tasks in order up to the first unfinished one; there it shows
                // the progress, polls again after 100 ms and stops the pass. With four tasks where
                // only the first has finished, the text reads "1/4".
                int done = 0;
                for (int i = 0; i < tasks.length; i++) {
                    if (tasks[i].getStatus() != AsyncTask.Status.FINISHED) {
                        txt_loading.setText(done+"/"+tasks.length);
                        handler.postDelayed(this, 100);
                        break;
                    }
                    else {
                        done++;
                        ls_game.setAdapter(mAdapter);
                    }
                }
                // Only a pass that finds every task finished skips the reschedule, so endRequest
                // runs once.
                if (done == tasks.length) {
                    endRequest();
                }
            }
        }, 500);
        ls_game.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                 // A tap opens the dialog to share or open the offer.
                 dialog(position);
            }
        });
        ls_game.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                shareLink(position);
                // Returning true marks the long press as handled, so no tap follows it.
                return true;
            }
        });
    }

    /*
    Sorts the entries by price, swapping neighbours and restarting after each swap;
    links and list are kept in step with price.
    */
    private void sortAllItemsInList() {
        try {
            // Each swap sets i to -1 so the loop restarts at 0 after its increment, and it ends
            // only after a full pass without a swap. For prices 3, 1, 2 the passes give 1, 3, 2
            // and then 1, 2, 3.
            for (int i = 0; i < list.size(); i++) {
                if (i < list.size() - 1) {
                    HashMap<String, String> one = list.get(i);
                    HashMap<String, String> two = list.get(i + 1);
                    if (price.get(i) > price.get(i + 1)) {
                        double p = price.get(i + 1);
                        price.set(i + 1, price.get(i));
                        price.set(i, p);
                        String l = links.get(i + 1);
                        links.set(i + 1, links.get(i));
                        links.set(i, l);
                        list.set(i + 1, one);
                        list.set(i, two);
                        i = -1;
                    }
                }
            }
        }catch (Exception e) {Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();}
        // Runs even when sorting stopped on an exception, so the list shows whatever order was
        // reached.
        mAdapter.notifyDataSetChanged();
    }

    private void shareLink(int position) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // The shared text holds the link with its suffix, the parsed price and a fixed signature
        // line.
        String send = links.get(position)+" for just "+price.get(position)+"\nfound with Game_Key_F1nd3r";
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "I found this:");
        sendIntent.putExtra(Intent.EXTRA_TEXT, send);
        startActivity(Intent.createChooser(sendIntent, "Share via"));
    }

    private void dialog(final int pos) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        // Setting Dialog Title
        alertDialog.setTitle("Open here or share?");

        // Setting Positive "Share" Button
        alertDialog.setPositiveButton("Share",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        shareLink(pos);
                        dialog.dismiss();
                    }
                });

        // Setting Negative "Open here" Button
        alertDialog.setNegativeButton("Open here",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Hands the stored link to whatever app handles viewing URLs.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(links.get(pos)));
                        startActivity(browserIntent);
                        dialog.dismiss();
                    }
                });

        // Showing Alert Message
        alertDialog.create().show();
    }

    /**
     * Passes this activity to the task along with the URL, site and suffix, and returns the task
     * so onCreate can poll its status.
     */
    public TalkToServer startRequest(String url, String site, String addlink) {
        TalkToServer task = new TalkToServer(this,url, site, addlink);
        task.execute();
        return task;
    }

    public void endRequest() {
        prg1.setVisibility(View.GONE);
        txt_loading.setVisibility(View.GONE);
        // Appends the number of matches, for example "Half-Life 2 (12)".
        setTitle(getTitle() + " (" + list.size()+")");
        sortAllItemsInList();
        ls_game.setAdapter(mAdapter);
    }

    public void xml(String answer, String addlink, String site) {
        XMLParser parser = new XMLParser();
        Document doc = parser.getDomElement(answer); // getting DOM element

        // Any exception, such as a missing child element, shows a toast and ends this feed; rows
        // added before it stay.
        try {
            // Each item element is one offer; its title, g:price, g:availability and link children
            // are read.
            NodeList nl = doc.getElementsByTagName("item");
            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                if (compareStrings(search, parser.getValue(e, "title"))) {
                    HashMap<String, String> map = new HashMap<>();
                    // The shown price swaps " EUR" for the euro sign, while string2double parses
                    // the raw value.
                    map.put("name", parser.getValue(e, "title") + "\n" + parser.getValue(e, "g:price").replace(" EUR", "€") + " " + parser.getValue(e, "g:availability"));
                    map.put("op", site);
                    price.add(string2double(parser.getValue(e, "g:price")));
                    links.add(parser.getValue(e, "link") + addlink);
                    list.add(map);
                }
            }
        }catch (Exception e) {Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();}

    }

    /**
     * The column indices come from onNetworkTaskCompleted for each feed. The header row, whose
     * title column reads GameTitle once quotes are removed, is skipped. Quotes are removed from
     * every shown field. A line with too few columns or a price that is no number shows a toast
     * and ends this feed; rows added before it stay.
     */
    public void csv(String string, String addlink, String site, String regex, int arrindexTitle, int arrindexPrice, int arrindexServer, int arrindexLink) {
        InputStream is = null;
        try {
            is = new ByteArrayInputStream(string.getBytes(Charset.forName("UTF-8")));
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line;
            // Each line is split with regex, a tab or a comma depending on the feed.
            while ((line = br.readLine()) != null) {
                String[] arr = line.split(regex);
                if (!arr[arrindexTitle].replace("\"", "").equals("GameTitle")) {
                    if (compareStrings(search, arr[arrindexTitle])) {
                        HashMap<String, String> map = new HashMap<>();
                        map.put("name", arr[arrindexTitle].replace("\"", "") + "\n" + arr[arrindexPrice].replace("\"", "") + "€ " +arr[arrindexServer].replace("\"", ""));
                        map.put("op", site);
                        price.add(string2double(arr[arrindexPrice]));
                        // An empty suffix leaves the link as it stands.
                        if (addlink.length() != 0)
                            links.add(arr[arrindexLink].replace("\"", "") + addlink);
                        else links.add(arr[arrindexLink].replace("\"", ""));
                        list.add(map);
                    }
                }
            }
        }
        catch (UnsupportedEncodingException e) {e.printStackTrace();}
        catch (IOException e) {e.printStackTrace();}
        catch (RuntimeException e) {Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();}
        finally { try {
            is.close();
        } catch (IOException e) {
        }
        }
    }

    /**
     * Turns commas into dots, then removes brackets, quotes, colons, euro signs, "EUR" and spaces,
     * so "12,99 EUR" gives 12.99. Text that is still no number makes parseDouble throw a
     * NumberFormatException, which both readers catch.
     */
    private Double string2double(String price) {
        String[] x = {")", "(", "\"", ":", "€", "EUR", " "};
        String xk = price.replace(",",".");
        for (int i = 0; i < x.length; i++) {
            xk = xk.replace(x[i], "");
        }
        return Double.parseDouble(xk);
    }

    /**
     * Turns hyphens into spaces, deletes the digits 0 to 8, then removes brackets, quotes, colons,
     * commas, words such as PC, Key and Steam, CDATA markers, currency signs and every space.
     * "Half-Life 2" becomes "HalfLife".
     */
    private String replaceKeyWords(String topreplace) {
        String[] x = {")", "(", "\"", ":", ",", "OEM", "PS3", "PC", "XBOX", "CD", "Key", "Steam", "Global", "<![CDATA[", "]]>", " ", "€", "EUR"};
        String xk = topreplace.replace("-", " ").replace("  ", " ");
        for (int i = 0; i < 9; i++)
            xk = xk.replace(Integer.toString(i), "");
        for (int i = 0; i < x.length; i++) {
            xk = xk.replace(x[i], "");
        }
        return xk;
    }

    /**
     * Both strings are cleaned the same way before they are scored, so case, punctuation and
     * listed keywords do not affect the match.
     */
    private boolean compareStrings(String input, String title) {
        String a, b;
        int punkte = 0;
        a = replaceKeyWords(input);
        b = replaceKeyWords(title);
        int words = a.split("\\w+").length;
        // Since replaceKeyWords removes every space, each split yields one piece, so the score is
        // 5 when the cleaned input and title are equal ignoring case and -1 otherwise.
        String[] arr1 = a.split(" ");                     //eingabe arr1[n]
        String[] arr2 = b.split(" ");                     //title arr2[m]
        for (int m = 0; m < arr2.length; m++) {           //durchgänge X
            for (int n = 0; n < arr1.length; n++) {       //vergelich Y
                if (arr2[m].equalsIgnoreCase(arr1[n]))
                    punkte += 5;
                else punkte--;
            }
        }
        // The threshold is words minus a third of words, where words counts the pieces left when
        // the cleaned input is split on runs of word characters. With words at 3 the threshold is
        // 2, so an equal pair (5) passes and a different one (-1) fails.
        if (punkte > (words - (words / 3)))
            return true;
        return false;
    }

    @Override
    public void onNetworkTaskCompleted(String result, String site, String addlink) {
        // A null or empty response only shows a toast, and nothing is added for that site.
        if (result == null || result.length() == 0) {
            Toast.makeText(this, "Empty answer :( from "+site, Toast.LENGTH_SHORT).show();
        }
        else {
            // The site name picks the reader: the tab-separated feed uses title column 1, price 4,
            // server 6 and link 2, the comma-separated feed uses columns 2, 7, 10 and 3, and the
            // remaining sites are read as XML items.
            if (site.equals("cdkeys.com"))
                csv(result,addlink,site,"\t",1,4,6,2);
            else if (site.equals("scdkey.com"))
                csv(result, addlink, site, ",", 2, 7, 10, 3);
            else if (site.equals("hrkgame.com") || site.equals("gamivo.com") || site.equals("kinguin.net"))
                xml(result,addlink,site);
        }
    }
}
