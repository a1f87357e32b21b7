/*
 * Runs the Recalled activity under Robolectric against RSS files that each test writes into a
 * fresh temporary folder, which FeedServer serves over HTTPS under the feed hosts' names. A test
 * writes its feeds first, then starts the activity, waits for its background fetch, and checks the
 * adapter's rows or the intents the activity started. Tests share the default shared preferences
 * (PREF_SOURCE) and the static Recalled.selectedRecall.
 */
package com.zenvetra.recalled;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class RecalledTest {
   
   /**
    * Because DAY is a long, days * DAY is computed in long: 40 days is 3,456,000,000 ms, which
    * would not fit in an int.
    */
   static final long DAY = 24 * 3600 * 1000L;
   /**
    * The RSS pubDate pattern; daysAgo formats it with Locale.US so the day and month names are
    * English, as in a real feed.
    */
   static final String PUB_DATE = "EEE, dd MMM yyyy HH:mm:ss Z";
   Path feeds;
   
   @Before
   public void serveFeeds() throws Exception {
      // A new folder per test keeps one test's feeds out of the next; the server starts only on
      // the first call, and later calls just switch its folder.
      feeds = Files.createTempDirectory("feeds");
      FeedServer.serve(feeds);
   }
   
   /* Writes an RSS feed for host, an item for each title and pubDate pair. */
   void feed(String host, String... items) throws Exception {
      StringBuilder rss = new StringBuilder("<rss><channel>");
      // Items come in title/pubDate pairs, so an odd count throws at items[i + 1]. The link ends
      // in the pair's starting index: the second item gets /2.
      for (int i = 0; i < items.length; i += 2) {
         rss.append("<item><title>").append(items[i])
            .append("</title><description>About ").append(items[i])
            .append("</description><link>https://").append(host).append("/").append(i)
            .append("</link><pubDate>").append(items[i + 1]).append("</pubDate></item>");
      }
      // The file is named after the host, which is how FeedServer picks the file to answer with.
      Files.writeString(feeds.resolve(host), rss.append("</channel></rss>").toString());
   }
   
   static String daysAgo(int days) {
      return new SimpleDateFormat(PUB_DATE, Locale.US).format(new Date(System.currentTimeMillis() - days * DAY));
   }
   
   static Recalled waitForTask(Recalled activity) throws InterruptedException {
      // The task is read once, so call this only after the fetch being awaited has been started.
      AsyncTask<?, ?, ?> task = activity.myRecallTask;
      // Waits at most 1000 rounds of about 10 ms. Idling the main looper lets the task's results
      // reach the UI thread, and the assert then fails a fetch that never ends instead of hanging.
      for (int i = 0; i < 1000 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
         shadowOf(Looper.getMainLooper()).idle();
         Thread.sleep(10);
      }
      assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
      return activity;
   }
   
   static Recalled start() throws InterruptedException {
      // setup() takes the activity through create, start and resume, which starts the first fetch.
      return waitForTask(Robolectric.buildActivity(Recalled.class).setup().get());
   }
   
   static List<String> rows(Recalled activity) {
      List<String> rows = new ArrayList<String>();
      for (int i = 0; i < activity.aa.getCount(); i++) {
         // Each row is built straight from the adapter with no view to reuse, so the texts come
         // from the data even if the list has not been laid out.
         View row = activity.aa.getView(i, null, activity.recallsListView);
         rows.add(((TextView)row.findViewById(R.id.row)).getText().toString());
      }
      return rows;
   }
   
   static String shortDate(int days) {
      return new SimpleDateFormat("MM/dd/yy").format(new Date(System.currentTimeMillis() - days * DAY));
   }
   
   static void setSource(String source) {
      // commit() writes synchronously, so the activity sees the source when it next fetches.
      PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
         .edit().putString("PREF_SOURCE", source).commit();
   }
   
   static Menu menu(Recalled activity) {
      Menu menu = new RoboMenu(activity);
      // Items are read back by position in the order onCreateOptionsMenu adds them: 0 Update, 1
      // Preferences, 2 About.
      activity.onCreateOptionsMenu(menu);
      return menu;
   }
   
   @Test
   public void mainScreenHasListAdAndMenu() throws Exception {
      Recalled activity = start();
      assertNotNull(activity.findViewById(R.id.ad));
      assertEquals(activity.recallsListView, activity.findViewById(R.id.recallsListView));
      Menu menu = menu(activity);
      assertEquals("Update", menu.getItem(0).getTitle());
      assertEquals("Preferences", menu.getItem(1).getTitle());
      assertEquals("About", menu.getItem(2).getTitle());
   }
   
   @Test
   public void startListsRecentCpscRecalls() throws Exception {
      // The 40-day-old item is left out of the list, while the 2- and 5-day-old items stay in feed
      // order.
      feed("www.cpsc.gov", "Heater", daysAgo(2), "Old crib", daysAgo(40), "Toy", daysAgo(5));
      Recalled activity = start();
      assertEquals(List.of("CPSC - " + shortDate(2) + ": Heater", "CPSC - " + shortDate(5) + ": Toy"),
         rows(activity));
      assertEquals(View.VISIBLE, activity.recallsListView.getVisibility());
      assertFalse(activity.pd.isShowing());
   }
   
   @Test
   public void bothSourcesListCpscThenFdaAndSkipAMissingFeed() throws Exception {
      setSource("BOTH");
      feed("www.cpsc.gov", "Heater", daysAgo(2));
      feed("www.fda.gov", "Cheese", daysAgo(1));
      assertEquals(List.of("CPSC - " + shortDate(2) + ": Heater", "FDA - " + shortDate(1) + ": Cheese"),
         rows(start()));
      // Without its file the server answers 404, and the other source's rows still show.
      Files.delete(feeds.resolve("www.fda.gov"));
      assertEquals(List.of("CPSC - " + shortDate(2) + ": Heater"), rows(start()));
   }
   
   @Test
   public void itemWithUnreadableDateIsKept() throws Exception {
      feed("www.cpsc.gov", "Heater", "sometime");
      // An unparsable pubDate and, below, a missing one both show today's date.
      assertEquals(List.of("CPSC - " + shortDate(0) + ": Heater"), rows(start()));
      Files.writeString(feeds.resolve("www.cpsc.gov"),
         "<rss><channel><item><title>Toy</title><description/><link/></item></channel></rss>");
      assertEquals(List.of("CPSC - " + shortDate(0) + ": Toy"), rows(start()));
   }
   
   @Test
   public void clickingARowShowsItsDetails() throws Exception {
      String when = daysAgo(3);
      feed("www.cpsc.gov", "Heater", daysAgo(2), "Toy", when);
      Recalled activity = start();
      // Position 1 is the second item, Toy, whose link is therefore /2.
      activity.recallsListView.performItemClick(null, 1, 1);
      Intent intent = shadowOf(activity).getNextStartedActivity();
      assertEquals(RecallDetail.class.getName(), intent.getComponent().getClassName());
      
      Activity detail = Robolectric.buildActivity(RecallDetail.class, intent).setup().get();
      Date date = new SimpleDateFormat(PUB_DATE, Locale.US).parse(when);
      assertEquals(new SimpleDateFormat("MM/dd/yyyy HH:mm:ss Z").format(date),
         ((TextView)detail.findViewById(R.id.recallDate)).getText().toString());
      assertEquals("Toy", ((TextView)detail.findViewById(R.id.recallTitle)).getText().toString());
      assertEquals("About Toy", ((TextView)detail.findViewById(R.id.recallDescription)).getText().toString());
      assertEquals("https://www.cpsc.gov/2", ((TextView)detail.findViewById(R.id.recallLink)).getText().toString());
      
      /* Restored after the process was killed: nothing is selected any more */
      Recalled.selectedRecall = null;
      // Passing a saved-state Bundle imitates the activity being recreated; with no selection it
      // must finish rather than show empty fields.
      assertTrue(Robolectric.buildActivity(RecallDetail.class, intent).setup(new Bundle()).get().isFinishing());
   }
   
   @Test
   public void updateFetchesAgain() throws Exception {
      feed("www.cpsc.gov", "Heater", daysAgo(2));
      Recalled activity = start();
      feed("www.cpsc.gov", "Toy", daysAgo(1));
      // Update must return true and start a new fetch, which waitForTask then awaits through
      // myRecallTask.
      assertTrue(activity.onOptionsItemSelected(menu(activity).getItem(0)));
      assertEquals(List.of("CPSC - " + shortDate(1) + ": Toy"), rows(waitForTask(activity)));
   }
   
   @Test
   public void preferencesChangeTheSource() throws Exception {
      feed("www.cpsc.gov", "Heater", daysAgo(2));
      feed("www.fda.gov", "Cheese", daysAgo(1));
      Recalled activity = start();
      activity.onOptionsItemSelected(menu(activity).getItem(1));
      ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
      // Request code 1 is how the activity recognises the return from the preferences screen.
      assertEquals(1, started.requestCode);
      Intent intent = started.intent;
      
      Preferences prefs = Robolectric.buildActivity(Preferences.class, intent).setup().get();
      ListPreference source = (ListPreference)prefs.findPreference("PREF_SOURCE");
      assertArrayEquals(new String[] {"CPSC", "FDA", "Both"}, source.getEntries());
      assertArrayEquals(new String[] {"1", "3", "6", "12"},
         ((ListPreference)prefs.findPreference("PREF_TIME")).getEntryValues());
      
      source.setValue("FDA");
      // Even a cancelled result makes the activity fetch again with the new source.
      shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
      assertEquals(List.of("FDA - " + shortDate(1) + ": Cheese"), rows(waitForTask(activity)));
   }
   
   @Test
   public void aboutShowsWhatTheAppDoes() throws Exception {
      Recalled activity = start();
      activity.onOptionsItemSelected(menu(activity).getItem(2));
      Intent intent = shadowOf(activity).getNextStartedActivity();
      Activity about = Robolectric.buildActivity(About.class, intent).setup().get();
      assertEquals(activity.getString(R.string.about_text),
         ((TextView)about.findViewById(R.id.aboutText)).getText().toString());
   }
}
