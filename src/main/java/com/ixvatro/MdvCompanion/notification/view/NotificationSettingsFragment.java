/*
 * Notification settings screen with four parts: a master switch for all push notifications, a list
 * of subscribed lines with a switch for each line, swipe to remove, and a button that opens the
 * new rule screen. User actions go to a presenter. The presenter answers through
 * NotificationSettingsView by showing either an info layout or the content list, and by updating
 * the profile id text. It is created in the constructor, attached in onCreateView after the views
 * exist, and detached in onDestroy.
 */
package com.ixvatro.MdvCompanion.notification.view;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.R;
import com.ixvatro.MdvCompanion.adapters.MdvRecyclerViewSwipeListener;
import com.ixvatro.MdvCompanion.adapters.SimpleItemTouchHelperCallback;
import com.ixvatro.MdvCompanion.fragments.MdvFragment;
import com.ixvatro.MdvCompanion.notification.adapters.NotificationLinesAdapter;
import com.ixvatro.MdvCompanion.notification.model.NotificationLineSubscription;
import com.ixvatro.MdvCompanion.notification.presentation.NotificationSettingsMainPresenter;
import com.ixvatro.MdvCompanion.notification.presentation.NotificationSettingsMainPresenterImpl;
import android.support.v7.widget.DividerItemDecoration;
import com.ixvatro.common.commands.Command;

import java.util.ArrayList;

public class NotificationSettingsFragment extends MdvFragment implements NotificationSettingsView, MdvRecyclerViewSwipeListener {

    public String TAB_TAG = "notification_settings";

    private NotificationSettingsMainPresenter mainPresenter;
    private View rootView;

    private Switch enableDisableAllNotificationSwitch;
    private RecyclerView linesRecylerView;
    private NotificationLinesAdapter adapter;

    private View informationLayout;
    private View newRuleButton;
    private View contentLayout;
    private TextView notificationIdTextView;

    public NotificationSettingsFragment(){
        super();
        sectionTag=TAB_TAG;
        // Created here because initLayout reads the master switch state from the presenter before
        // attachView runs.
        mainPresenter = new NotificationSettingsMainPresenterImpl();
    }

    public NotificationSettingsFragment(AppFragmentController appFragmentController) {
        super(appFragmentController);
        sectionTag=TAB_TAG;
        mainPresenter = new NotificationSettingsMainPresenterImpl();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item navigates back.
        getActivity().onBackPressed();
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // rootView must be set before initLayout, which finds every widget through it.
        rootView = inflater.inflate(R.layout.fragment_notification_settings, container, false);
        initLayout();
        // Attached after setUpRecyclerView has run inside initLayout, so the presenter's first
        // callbacks find the adapter and both layouts ready.
        mainPresenter.attachView(this);
        return rootView;
    }

    @Override
    protected void initLayout() {

        super.initLayout();

        setActionBarTitle(getString(R.string.notification_settings_fragment_action_bar_title));

        newRuleButton = rootView.findViewById(R.id.new_rule_button);
        newRuleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNewRuleScreen();
            }
        });

        informationLayout = rootView.findViewById(R.id.info_layout);
        contentLayout = rootView.findViewById(R.id.content_layout);

        TextView enableDisableAllNotificationSwitchTextView = (TextView) rootView.findViewById(R.id.switch_text);
        enableDisableAllNotificationSwitchTextView.setText(R.string.notification_settings_enable_disable_all_notification);
        enableDisableAllNotificationSwitch = (Switch) rootView.findViewById(R.id.enable_disable_switch);
        // This is a click listener rather than a check-change listener, so the setChecked call
        // below restores the state without sending a request to the presenter. When the click
        // arrives, isChecked already holds the new value.
        enableDisableAllNotificationSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainPresenter.enableDisableAllNotifications(((Switch) v).isChecked());
            }
        });
        enableDisableAllNotificationSwitch.setChecked(mainPresenter.checkIfNotificationsEnabled());

        linesRecylerView = (RecyclerView) rootView.findViewById(R.id.lines_recyler_view);

        notificationIdTextView = (TextView) rootView.findViewById(R.id.notification_profile_id);

        setUpRecyclerView();
    }

    private void setUpRecyclerView() {
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        linesRecylerView.setHasFixedSize(true);
        // A vertical divider is drawn between line rows.
        linesRecylerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        linesRecylerView.setLayoutManager(llm);

        // The adapter calls this for a line's switch. The view must be a Switch tagged with its
        // NotificationLineSubscription, or the casts fail.
        adapter = new NotificationLinesAdapter(getContext(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainPresenter.enableDisableSubscribedLine((NotificationLineSubscription) v.getTag(), ((Switch) v).isChecked());

            }
        });

        // Swipes on a row arrive in swipeLeft and swipeRight, carrying that row's subscription.
        adapter.setSwipeListener(this);

        linesRecylerView.setAdapter(adapter);

        // Connects swipe gestures on the list to the adapter through an ItemTouchHelper.
        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(adapter, true);
        ItemTouchHelper mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(linesRecylerView);
    }

    private void openNewRuleScreen() {

        // The new rule screen is pushed as a lower page on the back stack, so pressing back
        // returns here.
        NotificationNewRuleFragment fragment = new NotificationNewRuleFragment(getAppFragmentController());
        Command cmd = new Command("SHOW_LOWER_PAGE");
        cmd.setParameter("PARAMETER_PAGE", fragment);
        cmd.setParameter("PARAMETER_ADD_TO_BACKSTACK", true);
        getAppFragmentController().onCommandTriggered(NotificationSettingsFragment.this, cmd);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mainPresenter.detachView();
    }

    @Override
    public void switchToInfoLayout() {
        // The info and content layouts are shown one at a time: each of the two switch methods
        // makes one visible and the other gone.
        informationLayout.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);
    }

    @Override
    public void switchToContentLayout(ArrayList<NotificationLineSubscription> subscriptionLines, boolean pushNotificationEnabled) {

        informationLayout.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);

        // The overall push state is passed to the adapter before the lines are set.
        adapter.setSwitchState(pushNotificationEnabled);
        // The adapter gets its own copy of the list, so later changes to the presenter's list do
        // not alter the rows.
        adapter.setSubscriptionLines(new ArrayList<>(subscriptionLines));
    }

    @Override
    public void swipeLeft(Object o) {
        // Both swipe directions remove the line subscription in the same way.
        mainPresenter.removeSubscribedLine((NotificationLineSubscription) o);
    }

    @Override
    public void swipeRight(Object o) {
        mainPresenter.removeSubscribedLine((NotificationLineSubscription) o);
    }

    @Override
    public void updateProfileIdView(String profileID) {

        // An empty id shows only the swipe hint. An id such as 42 is appended as " (ID: 42)".
        if (profileID.isEmpty()) {
            notificationIdTextView.setText(R.string.notification_swipe_to_delete_info);
        }
        else {
            notificationIdTextView.setText(getString(R.string.notification_swipe_to_delete_info) + " (ID: " + profileID + ")");
        }
    }
}
