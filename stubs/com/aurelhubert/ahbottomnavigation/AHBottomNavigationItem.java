// Stand-in for com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem (the AHBottomNavigation
// library, served only in builds that need the old support library). Not the real one: a title
// and an icon for the AHBottomNavigation stand-in.
package com.aurelhubert.ahbottomnavigation;

public class AHBottomNavigationItem {

    final String title;
    final int drawableRes;

    public AHBottomNavigationItem(String title, int drawableRes) {
        this.title = title;
        this.drawableRes = drawableRes;
    }
}
