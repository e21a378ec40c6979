/*
 * Stand-in for the onboarding library com.ramotion.paperonboarding. It is served only as an AndroidX
 * build, whose fragment cannot go into the support FragmentTransaction that the station map uses.
 * The map shows its tutorial with it: pages of title, text, colour and icon, one at a time, swiped
 * on and back, and two listeners for leaving past either end.
 * One page: title, text, background colour, the icon shown on the page and the one for its
 * bottom bar.
 */
package com.ramotion.paperonboarding;

import java.io.Serializable;

public class PaperOnboardingPage implements Serializable {

    private final String titleText;
    private final String descriptionText;
    private final int bgColor;
    private final int contentIconRes;
    private final int bottomBarIconRes;

    public PaperOnboardingPage(String titleText, String descriptionText, int bgColor, int contentIconRes, int bottomBarIconRes) {
        this.titleText = titleText;
        this.descriptionText = descriptionText;
        this.bgColor = bgColor;
        this.contentIconRes = contentIconRes;
        this.bottomBarIconRes = bottomBarIconRes;
    }

    public String getTitleText() {
        return titleText;
    }

    public String getDescriptionText() {
        return descriptionText;
    }

    public int getBgColor() {
        return bgColor;
    }

    public int getContentIconRes() {
        return contentIconRes;
    }

    public int getBottomBarIconRes() {
        return bottomBarIconRes;
    }
}
