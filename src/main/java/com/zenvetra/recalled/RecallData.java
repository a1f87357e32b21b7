/*
 * Holds one feed item: the constructor stores its source label, date, title, description and link,
 * and each getter returns the stored value unchanged. Nothing is checked, so any field may be
 * null.
 */
package com.zenvetra.recalled;

import java.util.Date;

public class RecallData {
   
   private String feedtype;
   private Date date;
   private String title;
   private String description;
   private String link;
   
   public RecallData(String _feedtype, Date _date, String _title,
         String _description, String _link) {
      feedtype = _feedtype;
      date = _date;
      title = _title;
      description = _description;
      link = _link;
   }
   
   public String getFeedtype() {
      return feedtype;
   }
   
   public Date getDate() {
      return date;
   }
   
   public String getTitle() {
      return title;
   }
   
   public String getDescription() {
      return description;
   }
   
   public String getLink() {
      return link;
   }
}
