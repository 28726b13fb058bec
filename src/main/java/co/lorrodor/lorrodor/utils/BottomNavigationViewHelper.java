/*
 * Makes every item of a bottom navigation bar always show its label and removes the padding from
 * each item's large label. It then rebuilds the menu view so the changes take effect.
 */
package co.lorrodor.lorrodor.utils;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.TextView;

import co.lorrodor.lorrodor.R;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomnavigation.LabelVisibilityMode;

public class BottomNavigationViewHelper {
     @SuppressLint("RestrictedApi")
     public static void disableShiftMode(BottomNavigationView view) {
          // Expects the bar's first child to be its menu view; any other child type makes this
          // cast throw.
          BottomNavigationMenuView menuView = (BottomNavigationMenuView) view.getChildAt(0);
          menuView.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
          for (int i = 0; i < menuView.getChildCount(); i++) {
               BottomNavigationItemView itemView = (BottomNavigationItemView) menuView.getChildAt(i);
               View largeLabel = itemView.findViewById(R.id.largeLabel);
               // Items whose large label is missing or is not a TextView keep their padding.
               if(largeLabel instanceof TextView){
                    ((TextView) largeLabel).setPadding(0,0,0,0);
               }
          }
          menuView.buildMenuView();
     }
}
