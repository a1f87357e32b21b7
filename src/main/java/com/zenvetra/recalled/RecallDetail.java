/*
 * Shows the full record of the recall last tapped in the list, read from the static selection held
 * by Recalled.
 */
package com.zenvetra.recalled;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.text.SimpleDateFormat;

public class RecallDetail extends Activity {
   
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.recall_details);
      
      RecallData selectedRecall = Recalled.getSelectedRecall();
      // With no selection there is nothing to show, so the activity closes at once.
      if (selectedRecall == null) {
         finish();
         return;
      }
      
      /* Format our date with an RFC 822 time zone */
      SimpleDateFormat sdf
         = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss Z");
      // The Z pattern appends the numeric zone offset, such as -0500, after the time.
      String dateString = sdf.format(selectedRecall.getDate());
      
      TextView myDate = (TextView)findViewById(R.id.recallDate);
      myDate.setText(dateString);
      
      TextView myTitle = (TextView)findViewById(R.id.recallTitle);
      myTitle.setText(selectedRecall.getTitle());
      
      TextView myDescription = (TextView)findViewById(R.id.recallDescription);
      myDescription.setText(selectedRecall.getDescription());
      
      TextView myLink = (TextView)findViewById(R.id.recallLink);
      myLink.setText(selectedRecall.getLink());
   }
}
