/*
 * Click handler that toggles a navigation drawer: a click closes the given list panel if the
 * drawer reports it open, and opens it otherwise.
 */
package de.norlalin.htd.android.lib;

import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;

public class DrawerToggleListener implements View.OnClickListener
{
  private DrawerLayout drawer;
  private ListView drawerList;

  public DrawerToggleListener(final DrawerLayout layout, final ListView list)
  {
    drawer = layout;
    drawerList = list;
  }

  @Override
  public void onClick(final View v)
  {
    // If either reference is missing, the click is ignored instead of failing.
    if ((drawer == null) || (drawerList == null))
    {

    }
    else
    {
      if (drawer.isDrawerOpen(drawerList))
      {
        drawer.closeDrawer(drawerList);
      }
      else
      {
        drawer.openDrawer(drawerList);
      }
    }
  }

}
