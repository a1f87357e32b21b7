/*
 * Main screen that downloads recall RSS feeds, drops items older than a chosen number of months
 * and lists the rest. onCreate attaches a RecallsAdapter over recalls_arraylist, reads the source
 * and history preferences, then starts a RecallTask. The task fetches and parses each feed on a
 * background thread and hands each kept item to the UI thread through publishProgress, where it is
 * appended to the shared list. Tapping a row stores that item in the static selectedRecall and
 * opens RecallDetail, which reads it back through getSelectedRecall. The options menu can refresh,
 * open Preferences (rereading them and refreshing on return) or open About.
 */
package com.zenvetra.recalled;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Recalled extends Activity {
   
   /**
    * Static so RecallDetail can read the tapped item through getSelectedRecall; it is set on each
    * row click just before the detail activity starts.
    */
   static RecallData selectedRecall;
   /**
    * Backing list shared with the adapter; it is cleared and appended only on the UI thread, in
    * onPreExecute and onProgressUpdate.
    */
   protected ArrayList<RecallData> recalls_arraylist = new ArrayList<RecallData>();
   protected RecallsAdapter aa;
   protected ProgressDialog pd = null;
   protected RecallTask myRecallTask;
   
   protected ListView recallsListView;
   
   /**
    * Defaults used until updateFromPreferences overwrites them with stored values.
    */
   String rsource = "CPSC";
   String rhistory = "1";
   
   /**
    * Negative month count added to the current date to get the cutoff; rhistory "1" gives -1, so
    * only items newer than one month are kept.
    */
   int MONTHS_AGO = -Integer.parseInt(rhistory);
   
   private static final int MENU_UPDATE = 1;
   private static final int MENU_PREFERENCES = 2;
   private static final int MENU_ABOUT = 3;
   
   private static final int SHOW_PREFERENCES = 1;
   
   public static RecallData getSelectedRecall() {
      return selectedRecall;
   }
   
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      
      setContentView(R.layout.main);
      
      AdView adView = (AdView) this.findViewById(R.id.ad);
	  AdRequest request = new AdRequest.Builder().build();
	  adView.loadAd(request);		
      
      recallsListView = (ListView)this.findViewById(R.id.recallsListView);
      recallsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         public void onItemClick(AdapterView<?> _av, View _v, int _index,
               long id) {
            // The click index maps straight into recalls_arraylist because the adapter shows that
            // list in the same order.
            selectedRecall = recalls_arraylist.get(_index);
            Intent ii = new Intent(Recalled.this, RecallDetail.class);
            startActivity(ii);
         }
         
      });
      
      aa = new RecallsAdapter(this, R.layout.recalls_item, recalls_arraylist);
      recallsListView.setAdapter(aa);
      
      // Preferences must be read before the first fetch so the task uses the stored source and
      // history.
      updateFromPreferences();
      refreshRecalls();
   }
   
   /**
    * Each call builds a new task, since an AsyncTask instance can be executed only once.
    */
   private void refreshRecalls() {
      myRecallTask = new RecallTask();
      myRecallTask.execute((Void[])null);
   }
   
   private class RecallTask extends AsyncTask<Void, RecallData, Void> {
      
      @Override
      protected Void doInBackground(Void... params) {
         
         try {
            
            /* Pick the feeds to fetch for the selected source */
            ArrayList<String> rfeed_array = new ArrayList<String>();
            ArrayList<String> feedtype_array = new ArrayList<String>();
            
            // Feed URLs and their labels go into parallel lists at matching indexes; any source
            // other than CPSC or FDA fetches both feeds.
            if (rsource.equals("CPSC")) {
                  rfeed_array.add(getString(R.string.recalls_cpsc_feed));
                  feedtype_array.add("CPSC");
            } else if (rsource.equals("FDA")) {
                  rfeed_array.add(getString(R.string.recalls_fda_feed));
                  feedtype_array.add("FDA");
            } else {
                  rfeed_array.add(getString(R.string.recalls_cpsc_feed));
                  rfeed_array.add(getString(R.string.recalls_fda_feed));
                  feedtype_array.add("CPSC");
                  feedtype_array.add("FDA");
            }
            
            /* Don't show anything older than this */
            Calendar cal = new GregorianCalendar();
            // With MONTHS_AGO of -3, the calendar moves three months back from now, and only items
            // dated after that moment are published.
            cal.add(Calendar.MONTH, MONTHS_AGO);
            Date XMonthsAgo = cal.getTime();
              
            int j = 0;
            
            for (String myfeed : rfeed_array) {
               // j walks feedtype_array in step with rfeed_array, so each item is tagged with its
               // own feed's label.
               String mytype = feedtype_array.get(j++);
               URL url = new URL(myfeed);
               HttpURLConnection httpConnection = (HttpURLConnection)url.openConnection();
               int responseCode = httpConnection.getResponseCode();
               
               // A feed that answers with anything but HTTP 200 is skipped without error, and the
               // loop moves to the next feed.
               if (responseCode == HttpURLConnection.HTTP_OK) {
                  InputStream in = httpConnection.getInputStream();
                  
                  DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                  DocumentBuilder db = dbf.newDocumentBuilder();
                  Document dom = db.parse(in);      
                  Element docEle = dom.getDocumentElement();
                  
                  /* Get each recall and format it for the ListView */
                  NodeList nl = docEle.getElementsByTagName("item");
                  if (nl != null && nl.getLength() > 0) {
                     for (int i = 0 ; i < nl.getLength(); i++) {
                        Element entry = (Element)nl.item(i);
                        Element title = (Element)entry.getElementsByTagName("title").item(0);
                        Element description = (Element)entry.getElementsByTagName("description").item(0);
                        Element when = (Element)entry.getElementsByTagName("pubDate").item(0);
                        Element link = (Element)entry.getElementsByTagName("link").item(0);
                        
                        String mytitle = "";
                        // Title and description text may be split across several child nodes, such
                        // as text and CDATA sections, so every child's value is concatenated; a
                        // missing element yields an empty string.
                        Node child = title == null ? null : title.getFirstChild();
                        while (child != null) {
                           mytitle += child.getNodeValue();
                           child = child.getNextSibling();
                        }
                        
                        String mydescription = "";
                        child = description == null ? null : description.getFirstChild();
                        while (child != null) {
                           mydescription += child.getNodeValue();
                           child = child.getNextSibling();
                        }
            
                        // Only the link's first child is read; a missing element or an empty link
                        // gives an empty string.
                        String mylink = link == null || link.getFirstChild() == null ? "" : link.getFirstChild().getNodeValue();
                        
                        /* Convert the string into a date so older recalls can be filtered out. */
                        String dt = when == null || when.getFirstChild() == null ? "" : when.getFirstChild().getNodeValue();
                        // Locale.US keeps English day and month names parseable whatever the
                        // device locale.
                        SimpleDateFormat sdf
                           = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
                        
                        // Defaults to now, so an item whose pubDate is missing or fails to parse
                        // still passes the age filter.
                        Date rdate = new GregorianCalendar().getTime();
                        
                        try {
                           rdate = sdf.parse(dt);
                        } catch (ParseException e) {
                           e.printStackTrace();
                        }
                        
                        if (rdate.after(XMonthsAgo)) {
                           
                           RecallData recalldata = new RecallData(mytype, rdate, mytitle, mydescription, mylink);
                           
                           // Sends the item to onProgressUpdate on the UI thread, so rows appear
                           // while the feed is still being read.
                           publishProgress(recalldata);
                           
                        }
                     }
                  }
                  in.close();
               } 
            }
         } catch (MalformedURLException e) {
            e.printStackTrace();
         } catch (IOException e) {
            e.printStackTrace();
         } catch (ParserConfigurationException e) {
            e.printStackTrace();
         } catch (SAXException e) {
            e.printStackTrace();
         }
         return null;
      }
      
      @Override
      protected void onPreExecute() {
         super.onPreExecute();
         // Hides and empties the list before fetching so a refresh starts with no rows; the
         // progress dialog is indeterminate and cannot be cancelled.
         recallsListView.setVisibility(View.GONE);
         recalls_arraylist.clear();
         aa.notifyDataSetChanged();
         pd = ProgressDialog.show(Recalled.this, "Fetching Recalls", "Please wait...", true, false);
      }
      
      @Override
      protected void onProgressUpdate(RecallData... values) {
         super.onProgressUpdate(values);
         // Only values[0] is used because each publishProgress call passes exactly one item.
         addNewRecallData(values[0]);
         aa.notifyDataSetChanged();
      }
      
      @Override
      protected void onPostExecute(Void result) {
         super.onPostExecute(result);
         cancel(true);
         // Dismisses the dialog and shows the list again once every feed has been processed.
         pd.dismiss();
         recallsListView.setVisibility(View.VISIBLE);
      }
      
   }
   
   private void addNewRecallData(RecallData _recalldata) {
      recalls_arraylist.add(_recalldata);
   }
     
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      super.onCreateOptionsMenu(menu);
         
      // Item ids match the cases handled in onOptionsItemSelected.
      MenuItem item01 = menu.add(Menu.NONE, MENU_UPDATE, Menu.NONE, R.string.menu_update);
      item01.setIcon(R.drawable.ic_menu_refresh);
      
      MenuItem item02 = menu.add(Menu.NONE, MENU_PREFERENCES, Menu.NONE, R.string.menu_preferences);
      item02.setIcon(android.R.drawable.ic_menu_manage);
      
      MenuItem item03 = menu.add(Menu.NONE, MENU_ABOUT, Menu.NONE, R.string.about_title);
      item03.setIcon(android.R.drawable.ic_menu_info_details);
      
      return true;
   }
   
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      super.onOptionsItemSelected(item);
      switch (item.getItemId()) {
         case (MENU_UPDATE): {
            refreshRecalls();
            return true;
         }
         case (MENU_PREFERENCES): {
            Intent i = new Intent(this, Preferences.class);
            // Started for a result so onActivityResult can reread preferences when the user comes
            // back.
            startActivityForResult(i, SHOW_PREFERENCES);
            return true;
         }
         case (MENU_ABOUT): {
            Intent i = new Intent(this, About.class);
            startActivity(i);
            return true;
         }
      }
      // Unhandled items return false so other handlers may process them.
      return false;
   }
   
   private void updateFromPreferences() {
      Context context = getApplicationContext();
      SharedPreferences prefs = 
         PreferenceManager.getDefaultSharedPreferences(context);
      // Both values are stored as strings; PREF_TIME must hold an integer, since it is passed to
      // Integer.parseInt.
      rsource = prefs.getString("PREF_SOURCE", "CPSC");
      rhistory = prefs.getString("PREF_TIME", "1");
      MONTHS_AGO = -Integer.parseInt(rhistory);
   }
  
  @Override
   public void onActivityResult(int requestCode,
                                   int resultCode,
                                   Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // Any return from the preferences screen triggers a reload, whatever the resultCode.
      if (requestCode == SHOW_PREFERENCES) {
         updateFromPreferences();
         refreshRecalls();
      }
   }
   
   @Override
   public void onPause() {
      // Closes the progress dialog when the activity leaves the foreground.
      pd.dismiss();
      super.onPause();
   }
   
}
