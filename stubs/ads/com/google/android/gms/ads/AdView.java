/* Stand-in for Google's mobile ads AdView, which is not served here: a plain,
 * empty view that holds the ad's place and loads no ad. */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Extends a plain View here, whereas the real AdView is a ViewGroup that holds the ad's child
 * views.
 */
public class AdView extends View {
   
   public AdView(Context _context, AttributeSet _attrs) {
      super(_context, _attrs);
   }
   
   public void loadAd(AdRequest _request) {
   }
}
