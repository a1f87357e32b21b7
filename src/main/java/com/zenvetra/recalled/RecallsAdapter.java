/*
 * Adapter that turns each RecallData into one list row showing its feed label, a short date and
 * its title. getView inflates the row layout into a new LinearLayout only when no recycled view is
 * supplied, then writes the combined text into the row's TextView.
 */
package com.zenvetra.recalled;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class RecallsAdapter extends ArrayAdapter<RecallData> {
   
   int resource;
   
   public RecallsAdapter(Context _context,
      int _resource,
      List<RecallData> _items) {
      
      super(_context, _resource, _items);
      resource = _resource;
   }
   
   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      
      LinearLayout recallsView;
      
      RecallData item = getItem(position);
      
      String titleString = item.getTitle();
      Date rDate = item.getDate();
      String feedtype = item.getFeedtype();
      
      SimpleDateFormat sdf
         = new SimpleDateFormat("MM/dd/yy");
      String dateString = sdf.format(rDate);
      
      // Reuses convertView when the list recycles a row, so inflation happens only for new rows.
      if (convertView == null) {
         recallsView = new LinearLayout(getContext());
         LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         vi.inflate(resource, recallsView, true);
      } else {
         recallsView = (LinearLayout)convertView;
      }
      
      // Row text reads as feed type, a dash, the date in MM/dd/yy form, a colon and the title.
      titleString = feedtype + " - " + dateString + ": " + titleString;
      
      TextView titleView = (TextView)recallsView.findViewById(R.id.row);
      titleView.setText(titleString);
      
      return recallsView;
   }
   
}
