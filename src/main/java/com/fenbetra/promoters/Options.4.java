/*
 * An Android activity that hosts a navigation drawer and swaps one container fragment according to
 * the title position of the chosen drawer item. It then builds the action-bar menu to match that
 * screen. The drawer callback writes shared fields and preferences that the menu code, the scoring
 * helpers and the routing helpers read later: navPosition, scoringDevice, isStart, "in_or_out" and
 * "startMode". The same fields, together with chosenWriter, selectedBT, raceModeInt and
 * tagsToScore, decide which fragment or dialog appears. Fragments and dialogs are found again
 * through the string tags given when they were added, so each tag passed to replace or show must
 * match the later findFragmentByTag lookup. Some screens also post a numbered
 * MessageToDeviceServiceEvent on the EventBus as they open.
 */
package com.fenbetra.promoters;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import com.fenbetra.connection.LLConnection;
import com.fenbetra.dialogs.addScoreDialog;
import com.fenbetra.dialogs.clearScoresDialog;
import com.fenbetra.dialogs.forceSyncDialog;
import com.fenbetra.dialogs.scannedTagsDialog;
import com.fenbetra.dialogs.waveDialog;
import com.fenbetra.objects.BTBean;
import com.fenbetra.objects.LeaderboardBean;
import com.fenbetra.objects.MessageToDeviceServiceEvent;
import com.fenbetra.objects.OptionsModel;
import com.fenbetra.objects.RacesBean;
import com.fenbetra.objects.TagBean;
import com.fenbetra.objects.TagReadBean;
import com.fenbetra.utility.Utility;
import java.util.ArrayList;
import java.util.Iterator;

import org.greenrobot.eventbus.EventBus;

/**
 * Receives drawer selections through NavigationDrawerCallbacks and acts as the hub that child
 * fragments and dialogs call back into.
 */
public class Options extends Activity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks {
    private NavigationDrawerFragment mNavigationDrawerFragment;
    private EventBus bus;

    private CharSequence mTitle;
    private String[] navMenuTitles;
    /**
     * Static, so one value is shared by every instance. It is set true when the registration
     * screen opens and false when verify tags opens.
     */
    public static boolean isShowBtnNew;
    /**
     * Static race whose getTimekeeper value helps changeCheck decide whether the check-in dialog
     * may open.
     */
    public static RacesBean selectedRace;
    /**
     * Passed as the middle argument of every TagBean that scoreUnscoredTags builds.
     */
    public Integer checkNum;
    /**
     * Title position of the last drawer item chosen. It is read later to decide which menu items
     * show and whether to score as a check-in or a check-out.
     */
    public int navPosition;
    private Context optionsContext;
    /**
     * Race mode code. The value 6 turns the check menu items into wave selection, and 4 or 8
     * allows the check-in change dialog.
     */
    public Integer raceModeInt;
    /**
     * Paired Bluetooth device. Its btdevice value (1, 2 or 3) selects between the checkIn and
     * checkInStart fragments when scoringDevice is 4.
     */
    public BTBean selectedBT;
    /**
     * Tag reads still waiting to be scored; scoreUnscoredTags walks through them.
     */
    private ArrayList<TagReadBean> unscoredTags;
    /**
     * Value 1 selects the Arete write and verify fragments; any other value selects the Alien or
     * generic ones.
     */
    public Integer chosenWriter;
    /**
     * Controls whether the unsaved_scores menu item shows. It is set false once scoreUnscoredTags
     * finishes.
     */
    public Boolean tagsToScore;
    /**
     * Reloaded from the "selectedDevice" preference on every drawer selection. Values 1 to 4 each
     * take a different fragment route.
     */
    public int scoringDevice;
    public String alienPassword;
    /**
     * The four screen flags make onBackPressed pop the current screen instead of offering to close
     * the app.
     */
    private boolean onRegistrationScreen;
    /**
     * Written to the "startMode" preference. When true it also forces changeCheckInCheck onto the
     * checkInStart fragment whatever the device is.
     */
    private boolean isStart;
    public boolean onRegistrantScreen;
    public boolean onFindUserScreen;
    public boolean onWriteTagScreen;

    /**
     * Every case that shows a screen replaces the single R.id.container fragment. Only
     * registration and verify station are added to the back stack, so only those screens can be
     * popped by the back button.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position, OptionsModel drawerItem) {
        FragmentManager fragmentManager = getFragmentManager();

        // Read fresh here, with 2 as the default when no device was ever saved, so the write-tag,
        // verify-tag and position 15 branches use the current setting.
        scoringDevice = Utility.getIntPreference(this,
                "selectedDevice", 2);

        // Saved before the switch so a later menu rebuild knows which screen is showing.
        navPosition = drawerItem.getTitlePosition();

        switch (drawerItem.getTitlePosition()) {
            // Positions 0 and 5 open the start-style check-in screen in "in" mode with startMode
            // true.
            case 0: // check-in
            case 5:
                Utility.setStringPreference(optionsContext,
                        "in_or_out", "in");
                isStart = true;
                Utility.setBooleanPreference(Options.this,
                        "startMode", isStart);

                // The checkInStartFragment tag is the name that checkInConfirmHandler,
                // checkInConfirmCancel and changeCheckInCheck use to find this fragment.
                fragmentManager.beginTransaction()
                        .replace(R.id.container,
                                checkInStart.newInstance(drawerItem.getTitle()),
                                "checkInStartFragment")
                        .commit();

                break;
            // Positions 1, 6, 7, 16 and 17 all share the check-out screen. Setting "out" makes
            // changeCheck open the check-out dialog.
            case 1: // check-out
            case 6:
            case 7:
            case 16:
            case 17:
                isStart = false;
                Utility.setBooleanPreference(Options.this,
                        "startMode", isStart);
                Utility.setStringPreference(optionsContext,
                        "in_or_out", "out");
                fragmentManager.beginTransaction()
                        .replace(R.id.container,
                                checkOut.newInstance(drawerItem.getTitle()),
                                "checkOutFragment")
                        .commit();

                break;
            case 2: // scanned tags
                fragmentManager.beginTransaction()
                        .replace(R.id.container,
                                scannedTags.newInstance(drawerItem.getTitle()),
                                "scannedTagsFragment")
                        .commit();
                // Posts device-service event code 5 after the swap; the registration screen posts
                // the same code.
                bus.post(new MessageToDeviceServiceEvent(5));
                break;
            case 3: // write tag
                // Device 1 uses NFC writing. Device 2 chooses Arete or Alien through chosenWriter.
                // Any other device leaves the current fragment in place.
                if (scoringDevice == 1) {
                    fragmentManager.beginTransaction()
                            .replace(R.id.container,
                                    writeTagsNfc.newInstance(drawerItem.getTitle()),
                                    "writeTagsNfcFragment")
                            .commit();
                } else if (scoringDevice == 2) {
                    if (chosenWriter == 1) {
                        fragmentManager.beginTransaction()
                                .replace(R.id.container,
                                        writeTagsArete.newInstance(drawerItem.getTitle(), -1, ""),
                                        "writeTagsAreteFragment")
                                .commit();
                    } else {
                        fragmentManager.beginTransaction()
                                .replace(R.id.container,
                                        writeTagsAlien.newInstance(drawerItem.getTitle(), -1, ""),
                                        "writeTagsAlienFragment")
                                .commit();
                    }
                }
                break;
            // Reads user_token with a null default and hands the public key, API hash and token,
            // in that order, to LogoutAsyncTask. The menu logout action does the same.
            case 8: // sign out
                displayMessage("Logging you out...");

                String user_token = Utility.getStringPreference(Options.this,
                        "user_token", null);

                LLConnection con = new LLConnection(Options.this);

                LogoutAsyncTask logout = new LogoutAsyncTask();
                logout.execute(con.getPublicKey(), con.getApiHash(), user_token);

                break;
            case 9: // find alien
                fragmentManager.beginTransaction()
                        .replace(R.id.container,
                                findAlien.newInstance(drawerItem.getTitle()),
                                "findAlienFragment")
                        .commit();
                break;
            case 11: // messenger
                fragmentManager.beginTransaction()
                        .replace(R.id.container,
                                messenger.newInstance(drawerItem.getTitle()),
                                "messengerFragment")
                        .commit();
                // The messenger screen posts event code 2 rather than 5.
                bus.post(new MessageToDeviceServiceEvent(2));
                break;
            // Added to the back stack so the back button can pop it. isShowBtnNew is raised just
            // before the swap.
            case 12: // registration
                isShowBtnNew = true;
                fragmentManager.beginTransaction()
                        .replace(R.id.container,
                                registration.newInstance(drawerItem.getTitle(), ""),
                                "registrationFragment")
                        .addToBackStack(null)
                        .commit();
                bus.post(new MessageToDeviceServiceEvent(5));
                break;
            case 13: // Verify Tags
                isShowBtnNew = false;

                // The Arete verifier is used only when device 2 is paired with writer 1. Every
                // other combination uses verifyTags.
                if (scoringDevice == 2) {
                    if (chosenWriter == 1) {
                        fragmentManager.beginTransaction()
                                .replace(R.id.container,
                                        verifyTagsArete.newInstance(drawerItem.getTitle()),
                                        "verifyTagsAreteFragment")
                                .commit();
                    } else {
                        fragmentManager.beginTransaction()
                                .replace(R.id.container,
                                        verifyTags.newInstance(drawerItem.getTitle()),
                                        "verifyTagsFragment")
                                .commit();
                    }
                } else {
                    fragmentManager.beginTransaction()
                            .replace(R.id.container,
                                    verifyTags.newInstance(drawerItem.getTitle()),
                                    "verifyTagsFragment")
                            .commit();
                }
                break;
            // Unlike positions 0 and 5, this one keeps "in" mode but stores startMode false. Which
            // fragment opens then depends on the device.
            case 15:
                isStart = false;
                Utility.setBooleanPreference(Options.this,
                        "startMode", isStart);
                Utility.setStringPreference(optionsContext,
                        "in_or_out", "in");
                // Device 2, or device 4 with btdevice 3, opens checkIn. Devices 1 and 3, and
                // device 4 with btdevice 1 or 2 or with no Bluetooth device, open checkInStart.
                // Device 4 with btdevice 5 matches neither, so the screen stays unchanged.
                if (scoringDevice == 2
                        || (selectedBT != null
                        && scoringDevice == 4
                        && selectedBT.btdevice == 3)) {
                    fragmentManager.beginTransaction()
                            .replace(R.id.container,
                                    checkIn.newInstance(drawerItem.getTitle()),
                                    "checkInFragment")
                            .commit();

                } else if (scoringDevice == 1
                        || scoringDevice == 3
                        || (selectedBT != null
                        && scoringDevice == 4
                        && selectedBT.btdevice == 2)
                        || (selectedBT != null
                        && scoringDevice == 4
                        && selectedBT.btdevice == 1)
                        || (selectedBT == null && scoringDevice == 4)) {
                    fragmentManager.beginTransaction()
                            .replace(R.id.container,
                                    checkInStart.newInstance(drawerItem.getTitle()),
                                    "checkInStartFragment")
                            .commit();
                }
                break;
            case 19: // find bt
                fragmentManager.beginTransaction()
                        .replace(R.id.container,
                                findBT.newInstance(drawerItem.getTitle()),
                                "findBTFragment")
                        .commit();
                break;
            case 20: // Bluetooth - Write Tags
                fragmentManager.beginTransaction()
                        .replace(R.id.container,
                                writeTagsBT.newInstance(drawerItem.getTitle(), -1, ""),
                                "writeTagsBTFragment")
                        .commit();
                break;
            // Race ID and change device open dialogs on top of the current fragment instead of
            // replacing it.
            case 21: // Set Race ID
                showRaceIdDialog();

                break;
            case 22: // Change Device
                showChangeDeviceDialog();

                break;
            // Added to the back stack like registration, so the back button pops it.
            case 23: // Verify Station
                fragmentManager.beginTransaction()
                        .replace(R.id.container,
                                verifyStation.newInstance(drawerItem.getTitle()),
                                "verifyStationFragment")
                        .addToBackStack(null)
                        .commit();
                break;
        }
    }

    /**
     * Opens the find-user screen for a scanned EPC, titled with navMenuTitles[12], so that array
     * needs at least 13 entries. The flag is set after the commit so onBackPressed pops this
     * screen instead of asking to close the app.
     */
    public void switchToFindUserScreen(String epc) {
        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.container,
                        findUser.newInstance(navMenuTitles[12], epc),
                        "findUserFragment")
                .addToBackStack(null)
                .commit();

        onFindUserScreen = true;
    }

    /**
     * Stores the title that restoreActionBar shows next time the menu is built.
     */
    public void onSectionAttached(String title) {
        mTitle = title;
    }

    public void restoreActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(mTitle);
    }

    /**
     * Screen items are inflated only while the drawer is closed. With the drawer open, the call
     * falls through to the default menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!mNavigationDrawerFragment.isDrawerOpen()) {
            getMenuInflater().inflate(R.menu.options, menu);

            switch (navPosition) {
                case 0: // check-in
                case 5:
                case 15:
                    menu.findItem(R.id.action_change_check).setVisible(true);

                    MenuItem itemA = menu.findItem(R.id.action_change_check_2);
                    itemA.setVisible(true);
                    // In wave mode (6) the second check item is retitled "Choose Wave".
                    // onOptionsItemSelected sends both check items to selectWave in that mode.
                    if (raceModeInt == 6) {
                        itemA.setTitle("Choose Wave");
                    }

                    // tagsToScore is a Boolean that is unboxed here, so it must be assigned before
                    // the menu is built.
                    menu.findItem(R.id.unsaved_scores).setVisible(tagsToScore);

                    restoreActionBar();
                    return true;
                case 1: // check-out
                case 6:
                case 7:
                    // The clear, force-sync, scanned-tags and add-score actions stay hidden for
                    // scoring device 1.
                    if (scoringDevice != 1) {
                        menu.findItem(R.id.action_clearScore).setVisible(true);
                        menu.findItem(R.id.action_forceSync).setVisible(true);
                        menu.findItem(R.id.action_scannedTags).setVisible(true);
                        menu.findItem(R.id.action_addScore).setVisible(true);
                    }

                    menu.findItem(R.id.unsaved_scores).setVisible(tagsToScore);

                    restoreActionBar();
                    return true;
                case 16:
                case 17:
                    // Positions 16 and 17 show both check items except in wave mode 6, where both
                    // are hidden.
                    Boolean flag = true;
                    if (raceModeInt == 6) {
                        flag = false;
                    }

                    menu.findItem(R.id.action_change_check).setVisible(flag);
                    menu.findItem(R.id.action_change_check_2).setVisible(flag);

                    menu.findItem(R.id.unsaved_scores).setVisible(tagsToScore);

                    restoreActionBar();
                    return true;
                case 13: // verify tags
                case 23: // verify station
                    menu.findItem(R.id.unsaved_scores).setVisible(tagsToScore);

                    restoreActionBar();
                    return true;
                // Any other screen hides both check items and shows only the unsaved-scores item
                // as tagsToScore allows.
                default:
                    menu.findItem(R.id.action_change_check).setVisible(false);
                    menu.findItem(R.id.action_change_check_2).setVisible(false);

                    menu.findItem(R.id.unsaved_scores).setVisible(tagsToScore);

                    restoreActionBar();
                    return true;
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * In "in" mode the check-in dialog opens only when the race mode is 4 or 8 and the selected
     * race's timekeeper is 0; otherwise nothing happens. In "out" mode the check-out dialog always
     * opens.
     */
    public void changeCheck() {
        String mode = Utility.getStringPreference(optionsContext,
                "in_or_out", "in");
        if (mode.equals("in")) {
            if ((raceModeInt == 4 || raceModeInt == 8)
                    && selectedRace.getTimekeeper() == 0) {
                showCheckInDialog();
            }
        } else {
            showCheckOutDialog();
        }
    }

    public void selectWave() {
        showWaveDialog();
    }

    public void scannedTags() {
        showScannedTagsDialog();
    }

    public void addScore() {
        showAddScoreDialog();
    }

    public void clearScore() {
        showClearScoreDialog();
    }

    public void forceSync() {
        showForceSyncDialog();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_settings:
                Intent settingsActivity = new Intent(this,
                        SettingsActivity.class);
                startActivity(settingsActivity);
                return true;
            case R.id.action_addScore:
                addScore();
                return true;
            case R.id.action_clearScore:
                clearScore();
                return true;
            // Both check items behave the same way: wave selection in race mode 6, changeCheck
            // otherwise.
            case R.id.action_change_check:
                if (raceModeInt == 6) {
                    selectWave();
                } else {
                    changeCheck();
                }
                return true;
            case R.id.action_change_check_2:
                if (raceModeInt == 6) {
                    selectWave();
                } else {
                    changeCheck();
                }
                return true;
            // Scoring runs only on the check-in and check-out positions that scoreUnscoredTags
            // handles. Any other screen gets a message instead.
            case R.id.unsaved_scores:
                switch (navPosition) {
                    case 0: // check-in
                    case 5:
                    case 15:
                    case 1: // check-out
                    case 6:
                    case 7:
                    case 16:
                    case 17:
                        scoreUnscoredTags();
                        break;
                    default:
                        displayMessage("You must be on the right scoring screen to score the tags.");
                        break;
                }
                return true;
            case R.id.action_scannedTags:
                scannedTags();
                return true;
            case R.id.action_forceSync:
                forceSync();
                return true;
            case R.id.action_logout:
                displayMessage("Logging you out...");

                LLConnection con = new LLConnection(this);
                String user_token = Utility.getStringPreference(Options.this,
                        "user_token", null);

                LogoutAsyncTask logout = new LogoutAsyncTask();
                logout.execute(con.getPublicKey(), con.getApiHash(), user_token);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Turns each pending read into a TagBean from its EPC, checkNum and first-read time. It then
     * scores it with code 4 as a check-in (positions 0, 5, 15) or a check-out (1, 6, 7, 16, 17).
     */
    private void scoreUnscoredTags() {
        Iterator<TagReadBean> tagReadIter = unscoredTags.iterator();
        while (tagReadIter.hasNext()) {
            TagReadBean tag = tagReadIter.next();
            TagBean bean = new TagBean(tag.getEpc(), checkNum, tag.getFirstRead());

            switch (navPosition) {
                case 0: // check-in
                case 5:
                case 15:
                    scoreCheckIn(bean, 4);
                    break;
                case 1: // check-out
                case 6:
                case 7:
                case 16:
                case 17:
                    scoreCheckOut(bean, 4);
                    break;
            }
        }

        // Afterwards the unsaved flag is cleared and the menu is rebuilt to hide that item. The
        // unscoredTags list itself is not emptied here.
        tagsToScore = false;
        invalidateOptionsMenu();
    }

    /**
     * The flags are checked in a fixed order. Only the first one set is cleared before the normal
     * back action runs. With none set, a confirmation dialog appears instead of leaving the
     * activity.
     */
    @Override
    public void onBackPressed() {
        if (onRegistrantScreen) {
            onRegistrantScreen = false;

            super.onBackPressed();
        } else if (onFindUserScreen) {
            onFindUserScreen = false;

            super.onBackPressed();
        } else if (onWriteTagScreen) {
            onWriteTagScreen = false;

            super.onBackPressed();
        } else if (onRegistrationScreen) {
            onRegistrationScreen = false;

            super.onBackPressed();
        } else {
            FragmentManager fragmentManager = getFragmentManager();
            closeApp closeDialog = new closeApp();
            closeDialog.show(fragmentManager, "fragment_close_app");
        }
    }

    /**
     * Static nested dialog that asks before closing. Continue finishes the host activity, which
     * must be an Options because getActivity is cast to it.
     */
    public static class closeApp extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            // The title feature must be removed before any content is set on the window, which is
            // why this is done in onCreateDialog.
            if (dialog != null) {
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            }

            return dialog;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.close_app_dialog, container);

            Button btnCancel = (Button) v.findViewById(R.id.btnCancel);
            Button btnContinue = (Button) v.findViewById(R.id.btnContinue);

            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            btnContinue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((Options) getActivity()).finish();
                }
            });

            return v;
        }
    }

    /**
     * Marked as an override, so its signature must stay in line with the type it overrides. The
     * dialog is shown under the tag "fragment_edit_race".
     */
    @Override
    public void showRaceIdDialog() {
        FragmentManager fragmentManager = getFragmentManager();
        enterRaceId raceIdDialog = new enterRaceId();
        raceIdDialog.show(fragmentManager, "fragment_edit_race");
    }

    public void showChangeDeviceDialog() {
        FragmentManager fragmentManager = getFragmentManager();
        changeDeviceDialog changeDeviceDialog = new changeDeviceDialog();
        changeDeviceDialog.show(fragmentManager, "fragment_change_device");
    }

    public void showCheckInDialog() {
        FragmentManager fragmentManager = getFragmentManager();
        checkInCheckDialog checkInDialog = new checkInCheckDialog();
        checkInDialog.show(fragmentManager, "checkInCheckFragment");
    }

    public void showWaveDialog() {
        FragmentManager fragmentManager = getFragmentManager();
        waveDialog waveDialog = new waveDialog();
        waveDialog.show(fragmentManager, "waveDialogFragment");
    }

    public void showScannedTagsDialog() {
        FragmentManager fragmentManager = getFragmentManager();
        scannedTagsDialog scannedTagsDialog = new scannedTagsDialog();
        scannedTagsDialog.show(fragmentManager, "scannedTagsDialogFragment");
    }

    public void showAddScoreDialog() {
        FragmentManager fragmentManager = getFragmentManager();
        addScoreDialog addScoreDialog = new addScoreDialog();
        addScoreDialog.show(fragmentManager, "addScoreDialogFragment");
    }

    public void showClearScoreDialog() {
        FragmentManager fragmentManager = getFragmentManager();
        clearScoresDialog clearScoresDialog = new clearScoresDialog();
        clearScoresDialog.show(fragmentManager, "clearScoreDialogFragment");
    }

    public void showForceSyncDialog() {
        FragmentManager fragmentManager = getFragmentManager();
        forceSyncDialog forceSyncDialog = new forceSyncDialog();
        forceSyncDialog.show(fragmentManager, "forceSyncDialogFragment");
    }

    public void showCheckOutDialog() {
        FragmentManager fragmentManager = getFragmentManager();
        checkOutCheckDialog dialog = new checkOutCheckDialog();
        dialog.show(fragmentManager, "checkOutCheckFragment");
    }

    public void showAlienVerifyDialog() {
        FragmentManager fragmentManager = getFragmentManager();
        verifyAlien dialog = new verifyAlien();
        dialog.show(fragmentManager, "verifyAlienFragment");
    }

    /**
     * The type of check change travels to the dialog as the "checkType" argument. Any exception
     * while showing it is swallowed, so a failure just means no dialog appears.
     */
    public void showChangeCheckDialog(String checkType) {
        try {
            FragmentManager fragmentManager = getFragmentManager();
            changeCheckConfirm dialog = new changeCheckConfirm();

            Bundle bundle = new Bundle();
            bundle.putString("checkType", checkType);
            dialog.setArguments(bundle);

            dialog.show(fragmentManager, "changeCheckConfirmFragment");
        } catch (Exception ex) {
            // do nothing
        }
    }

    /**
     * Forwards the confirmation to the open check-in dialog found by its tag. Nothing happens if
     * that dialog is not showing.
     */
    public void checkInChangeConfirmed() {
        FragmentManager fragmentManager = getFragmentManager();
        checkInCheckDialog dialog = (checkInCheckDialog) fragmentManager.findFragmentByTag("checkInCheckFragment");
        if (dialog != null) {
            dialog.changeConfirmed();
        }
    }

    /**
     * Plays the score sound first, then hands the leaderboard data to the fragment tagged
     * "leaderboardFragment", which must already be attached.
     */
    public void displayLeaderboard(LeaderboardBean lb) {
        playScoreSound();

        FragmentManager fragmentManager = getFragmentManager();
        leaderboard fm = (leaderboard) fragmentManager.findFragmentByTag("leaderboardFragment");
        fm.displayLeader(lb);
    }

    public void closeCheckInChange() {
        FragmentManager fragmentManager = getFragmentManager();
        checkInCheckDialog dialog = (checkInCheckDialog) fragmentManager.findFragmentByTag("checkInCheckFragment");
        if (dialog != null) {
            dialog.closeDialog();
        }
    }

    /**
     * Passes the mode and decision to the start-style check-in fragment. Any exception, a missing
     * fragment included, is swallowed.
     */
    private void checkInConfirmHandler(String mode, Boolean disposition) {
        try {
            FragmentManager fragmentManager = getFragmentManager();
            checkInStart checkInFrag = (checkInStart) fragmentManager.findFragmentByTag("checkInStartFragment");

            checkInFrag.confirmChangeHandler(mode, disposition);
        } catch (Exception ex) {
            // do nothing
        }
    }

    /**
     * Clears the fragment's confirmFlag if the start-style check-in fragment is attached.
     */
    private void checkInConfirmCancel() {
        FragmentManager fragmentManager = getFragmentManager();
        checkInStart checkInFrag = (checkInStart) fragmentManager.findFragmentByTag("checkInStartFragment");

        if (checkInFrag != null) {
            checkInFrag.confirmFlag = false;
        }
    }

    public void checkOutChangeConfirmed() {
        FragmentManager fragmentManager = getFragmentManager();
        checkOutCheckDialog dialog = (checkOutCheckDialog) fragmentManager.findFragmentByTag("checkOutCheckFragment");
        if (dialog != null) {
            dialog.changeConfirmed();
        }
    }

    /**
     * Unlike closeCheckInChange there is no null check, so the check-out dialog has to be showing
     * when this is called.
     */
    public void closeCheckOutChange() {
        FragmentManager fragmentManager = getFragmentManager();
        checkOutCheckDialog dialog = (checkOutCheckDialog) fragmentManager.findFragmentByTag("checkOutCheckFragment");
        dialog.closeDialog();
    }

    public void showStartRaceDialog() {
        FragmentManager fragmentManager = getFragmentManager();
        startRaceConfirm startRaceDialog = new startRaceConfirm();
        startRaceDialog.show(fragmentManager, "fragment_start_race");
    }

    public void showAlienPasswordDialog() {
        FragmentManager fragmentManager = getFragmentManager();
        alienPassword dialog = new alienPassword();
        dialog.show(fragmentManager, "fragment_alien_password");
    }

    public void showAlienManualConnectionDialog() {
        FragmentManager fragmentManager = getFragmentManager();
        alienManualConnection dialog = new alienManualConnection();
        dialog.show(fragmentManager, "fragment_alien_manual");
    }

    /**
     * Shows a scanned EPC on the NFC write fragment when that fragment is attached.
     */
    private void updateScanTest3(String epc) {
        writeTagsNfc writeTagFragment = (writeTagsNfc) getFragmentManager()
                .findFragmentByTag("writeTagsNfcFragment");
        if (writeTagFragment != null) {
            writeTagFragment.showScan(epc);
        }
    }

    /**
     * Expects the NFC write fragment to be attached under "writeTagsNfcFragment".
     */
    private void initiateWriteTag() {
        FragmentManager fragmentManager = getFragmentManager();
        writeTagsNfc writeFragmentManager = (writeTagsNfc) fragmentManager.findFragmentByTag("writeTagsNfcFragment");
        writeFragmentManager.initiateWrite();
    }

    /**
     * The success and error paths both end with writeComplete, after showScan or writeError
     * respectively.
     */
    private void writeTagsAlienShowVerify(String ipandport) {
        writeTagsAlien writeAlienFrag = (writeTagsAlien) getFragmentManager()
                .findFragmentByTag("writeTagsAlienFragment");
        if (writeAlienFrag != null) {
            writeAlienFrag.showScan(ipandport);
            writeAlienFrag.writeComplete();
        }
    }

    private void writeTagsAlienError() {
        writeTagsAlien writeAlienFrag = (writeTagsAlien) getFragmentManager()
                .findFragmentByTag("writeTagsAlienFragment");
        if (writeAlienFrag != null) {
            writeAlienFrag.writeError();
            writeAlienFrag.writeComplete();
        }
    }

    /**
     * Routes a check-in time change to whichever check-in fragment the drawer would have opened,
     * except that isStart true always selects checkInStart. For example, device 2 after position 0
     * (isStart true) goes to checkInStart, and device 2 after position 15 goes to checkIn.
     */
    private void changeCheckInCheck(Integer position) {
        if (scoringDevice == 3
                || scoringDevice == 1
                || (scoringDevice == 4
                && selectedBT != null
                && selectedBT.btdevice == 2)
                || (scoringDevice == 4
                && selectedBT != null
                && selectedBT.btdevice == 1)
                || isStart) {
            FragmentManager fragmentManager = getFragmentManager();
            checkInStart checkInFrag = (checkInStart) fragmentManager.findFragmentByTag("checkInStartFragment");
            checkInFrag.changeCheckInTime(position);
        } else if (scoringDevice == 2
                || (scoringDevice == 4
                && selectedBT != null
                && selectedBT.btdevice == 3)) {
            FragmentManager fragmentManager = getFragmentManager();
            checkIn checkInFm = (checkIn) fragmentManager.findFragmentByTag("checkInFragment");
            checkInFm.changeCheckInTime(position);
        } else if (scoringDevice == 4 && selectedBT == null) {
            FragmentManager fragmentManager = getFragmentManager();
            checkInStart checkInFrag = (checkInStart) fragmentManager.findFragmentByTag("checkInStartFragment");
            checkInFrag.changeCheckInTime(position);
        }
    }
}
