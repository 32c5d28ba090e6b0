/*
 * Runs SearchActivity end to end against local feed files. writeFeeds puts four shops' answers in
 * a temporary folder and aims TalkToServer at a loopback FeedServer over that folder. search()
 * goes through MainActivity as a user would and pumps the main looper until loading ends. The
 * tests then read the list adapter's rows and the intents the activity starts.
 */
package eu.belronor.roggenbuck.ungamekey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import feeds.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    /**
     * Each item takes a title, a link and a price number, to which " EUR" is appended; the g:
     * prefix is declared by the root that xml() wraps around the items.
     */
    private static final String ITEM = "<item><title>%s</title><link>%s</link><g:price>%s EUR</g:price><g:availability>in stock</g:availability></item>";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void writeFeeds() throws Exception {
        // Comma-separated, with quoted fields and a header row. Two rows contain the search term,
        // and the third has the price "n/a", which cannot be read as a number.
        feed("www.scdkey.com", "id,sku,GameTitle,Link,a,b,c,Price,d,e,Server\n"
                + "1,s1,\"Tetris PC\",https://scd/t1,a,b,c,\"5.49\",d,e,\"Steam\"\n"
                + "2,s2,Doom,https://scd/d,a,b,c,3.00,d,e,Steam\n"
                + "3,s3,Tetris,https://scd/bad,a,b,c,n/a,d,e,Steam\n");
        // Tab-separated, with other column positions and a decimal comma in the price, which the
        // results must still order as 12.5.
        feed("www.cdkeys.com", "id\tGameTitle\tLink\tx\tPrice\ty\tServer\n"
                + "1\tTetris-2\thttps://cdk/t2\tx\t12,50\ty\tEU\n");
        // The upper-case title is meant to match, which shows the search ignores case. The second
        // item must be filtered out, and the third again carries an unreadable price.
        feed("hrkgame.com", xml(String.format(ITEM, "TETRIS Steam Key", "https://hrk/t3", "19.99")
                + String.format(ITEM, "Halo", "https://hrk/h", "1.00")
                + String.format(ITEM, "Tetris", "https://hrk/bad", "n/a")));
        // The title sits in a CDATA section and must come out as plain text.
        feed("www.gamivo.com", xml(String.format(ITEM, "<![CDATA[Tetris]]>", "https://gam/t4", "0.99")));
        // Each test starts a new server on a free port and replaces the property, so TalkToServer
        // sends every shop's https URL to the folder above.
        System.setProperty("feeds", FeedServer.start(folder.getRoot()));
    }

    private void feed(String host, String text) throws Exception {
        // The file is named after the host because FeedServer serves by the first path segment.
        // Writing again replaces the file, which one test uses to break a feed.
        Files.write(new File(folder.getRoot(), host).toPath(), text.getBytes("UTF-8"));
    }

    private static String xml(String items) {
        return "<rss xmlns:g=\"http://base.google.com/ns/1.0\"><channel>" + items + "</channel></rss>";
    }

    /** Types the name in MainActivity, follows its intent and waits until all feeds are in. */
    private static SearchActivity search(String game) throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ((EditText) main.findViewById(R.id.edt_game)).setText(game);
        main.findViewById(R.id.btn_search).performClick();
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        View loading = activity.findViewById(R.id.txt_loading);
        // Sleeping lets the background reads run in real time, while idleFor drains the paused
        // main looper so that their onPostExecute callbacks land. After 200 rounds, about ten
        // seconds, the loop gives up and the asserts fail instead.
        for (int i = 0; i < 200 && loading.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return activity;
    }

    private static List<String> rows(SearchActivity activity) {
        ListView list = activity.findViewById(R.id.ls_game);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(i);
            rows.add(row.get("name") + " | " + row.get("op"));
        }
        return rows;
    }

    /** Long-presses a row and gives the share intent inside the chooser. */
    private static Intent longPress(SearchActivity activity, int position) {
        ListView list = activity.findViewById(R.id.ls_game);
        // Calls the listener directly, passing no row view and the position as the id.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void searchListsMatchingRowsOfAllFeedsByPrice() throws Exception {
        SearchActivity activity = search("Tetris");
        // The count is four: only the rows that match and have a readable price.
        assertEquals("Tetris (4)", activity.getTitle().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.txt_loading).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.prg1).getVisibility());
        assertEquals(List.of("Tetris\n0.99€ in stock | gamivo.com",
                "Tetris PC\n5.49€ Steam | scdkey.com",
                "Tetris-2\n12,50€ EU | cdkeys.com",
                "TETRIS Steam Key\n19.99€ in stock | hrkgame.com"), rows(activity));
        // Sharing appends a per-shop suffix to some links and writes the price as a number, so the
        // decimal comma turns into 12.5.
        String[] shared = {"https://gam/t4?glv=YOUR_GAMIVO_AFFILIATE_ID for just 0.99", "https://scd/t1 for just 5.49",
                "https://cdk/t2?mw_aref=examplepartner for just 12.5", "https://hrk/t3#a_aid=examplepartner for just 19.99"};
        for (int i = 0; i < shared.length; i++)
            assertEquals(shared[i], longPress(activity, i).getStringExtra(Intent.EXTRA_TEXT).split("\n")[0]);
    }

    @Test
    public void missingAndBrokenFeedsToastWhileOthersShow() throws Exception {
        // A missing file makes FeedServer answer 404, so the read fails and the activity gets null
        // for this shop.
        new File(folder.getRoot(), "www.cdkeys.com").delete();
        feed("www.gamivo.com", "Service unavailable");
        SearchActivity activity = search("Tetris");
        assertTrue(ShadowToast.showedToast("Empty answer :( from cdkeys.com"));
        // The feed that is no XML and each price that is no number give a toast of their own.
        assertEquals(4, shadowOf(activity.getApplication()).getShownToasts().size());
        assertEquals(List.of("Tetris PC\n5.49€ Steam | scdkey.com",
                "TETRIS Steam Key\n19.99€ in stock | hrkgame.com"), rows(activity));
    }

    @Test
    public void tapOpensDialogToOpenOrShare() throws Exception {
        SearchActivity activity = search("Tetris");
        ListView list = activity.findViewById(R.id.ls_game);
        list.performItemClick(null, 1, 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Open here or share?", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the click's queued work on the main looper before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://scd/t1", view.getDataString());

        list.performItemClick(null, 1, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("https://scd/t1 for just 5.49\nfound with Game_Key_F1nd3r",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void longPressSharesAtOnce() throws Exception {
        SearchActivity activity = search("Tetris");
        Intent send = longPress(activity, 0);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("I found this:", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("https://gam/t4?glv=YOUR_GAMIVO_AFFILIATE_ID for just 0.99\nfound with Game_Key_F1nd3r",
                send.getStringExtra(Intent.EXTRA_TEXT));
        // No dialog at all shows that the long press went straight to sharing.
        assertEquals(null, ShadowDialog.getLatestDialog());
    }
}
