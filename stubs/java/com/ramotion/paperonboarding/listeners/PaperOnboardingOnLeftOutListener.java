/*
 * Stand-in for the onboarding library com.ramotion.paperonboarding. It is served only as an AndroidX
 * build, whose fragment cannot go into the support FragmentTransaction that the station map uses.
 * The map shows its tutorial with it: pages of title, text, colour and icon, one at a time, swiped
 * on and back, and two listeners for leaving past either end.
 * Called when the user swipes back past the first page.
 */
package com.ramotion.paperonboarding.listeners;

public interface PaperOnboardingOnLeftOutListener {
    void onLeftOut();
}
