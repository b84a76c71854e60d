/*
 * Feeds a RecyclerView with rows for a list of PhoenixAccount objects. When expanded it shows one
 * row per account plus trailing manage and action rows. When collapsed it shows a short fixed set
 * of rows, and it shows a single footer row when there is nothing to list.
 * onAttachedToRecyclerView takes the application context, sorts the accounts so the current one
 * comes first, and builds the view-type arrays that every later count and type lookup reads. Each
 * holder binds one account and reports clicks to a weakly held AccountListListener.
 * AccountSwitcherHolder can also make another account current, then re-sort and refresh the list
 * through setAccounts.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AccountListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    //View Holder Types
    private static final int ACCOUNT_ROW = 1;
    private static final int HEADER = 2;
    private static final int ACCOUNT_ACTION_ROW = 3;
    private static final int ACTION_ROW = 4;
    private static final int FOOTER = 5;

    private Context context;
    private List<PhoenixAccount> accounts;
    /**
     * Whether the full account list is shown. onAttachedToRecyclerView resets it, true in switcher
     * mode and false in sidebar mode, and toggleExpanded flips it afterwards.
     */
    private boolean expanded = false;

    /**
     * Used instead of the other arrays when there are no accounts, or in sidebar mode when the
     * current account is missing, so the list is then exactly one footer row.
     */
    private static final int[] emptyViewTypes = {FOOTER};
    /**
     * Row types when collapsed: the current-account row, then the action row unless isSignedOut.
     * The count does not depend on how many accounts there are.
     */
    private int[] collapsedViewTypes;
    /**
     * Row types appended after the accounts when expanded: the manage header, then the action row
     * only when the current account is in the list and isSignedOut is false. setAccounts rebuilds
     * it each time it is called.
     */
    private int[] expandedViewTypes;
    /**
     * Visibilities applied to the current-account row's switch icon (primary) and expand icon
     * (secondary). onAttachedToRecyclerView sets them per mode.
     */
    private int primaryVisibility;
    private int secondaryVisibility;
    private AccountListMode mode;

    /**
     * Weak, so the adapter does not keep the listener alive. Every callback checks both for an
     * unset reference and for a cleared referent before calling it.
     */
    WeakReference<AccountListListener> listener;

    /**
     * Picks both the layouts and the start state. ACCOUNT_SWITCHER starts expanded.
     * ACCOUNT_SIDEBAR_FRAGMENT starts collapsed and can fall back to the footer when the current
     * account is missing.
     */
    public enum AccountListMode {
        ACCOUNT_SWITCHER,
        ACCOUNT_SIDEBAR_FRAGMENT,
    }

    /**
     * The list is stored as given. Sorting and view-type setup wait for onAttachedToRecyclerView,
     * because finding the current account needs a context.
     */
    AccountListAdapter(List<PhoenixAccount> accounts, AccountListMode mode){
        this.accounts = accounts;
        this.mode = mode;
    }

    /**
     * Orders by guid, ignoring case, with null guids first. For example, null sorts before "bob",
     * and "alice" sorts before "Bob" because compareToIgnoreCase is negative.
     */
    private int compareByName(PhoenixAccount accounta, PhoenixAccount accountb) {
        if (accounta.getGuid() == null && accountb.getGuid() != null) {
            return -1;
        } else if (accounta.getGuid() != null && accountb.getGuid() == null) {
            return 1;
        } else if (accounta.getGuid() == null && accountb.getGuid() == null){
            return 0;
        }
        return accounta.getGuid().compareToIgnoreCase(accountb.getGuid());
    }

    //The current account gets the expandable row, other accounts the switcher row,
    //positions after the accounts take the trailing expanded view types
    private int getAccountViewType(int position) {
        if (position < accounts.size()) {
            String accountName = accounts.get(position).getGuid();
            // An empty or null guid never counts as current, so such an account gets the switcher
            // row.
            if (!TextUtils.isEmpty(accountName) && accountName.equalsIgnoreCase(getCurrentAccountName())) {
                return ACCOUNT_ROW;
            } else {
                return ACCOUNT_ACTION_ROW;
            }
        } else {
            // Example: with three accounts and expandedViewTypes {HEADER, ACTION_ROW}, positions 0
            // to 2 are account rows, position 3 maps to index 0 (HEADER) and position 4 to index 1
            // (ACTION_ROW).
            return expandedViewTypes[position - accounts.size()];
        }
    }

    /**
     * Matches the account's guid against the stored current name, ignoring case. Returns false
     * when no current name is stored.
     */
    private boolean isCurrentAccount(@NonNull PhoenixAccount account) {
        String name = getCurrentAccountName();
        if (name == null) {
            return false;
        }
        return name.equalsIgnoreCase(account.getGuid());
    }

    //True when there is no current account or it is not in the list of accounts
    private boolean isCurrentAccountMissing() {
        String name = getCurrentAccountName();
        // Short-circuits on a null name, so containsCurrentAccount only runs when a name exists.
        return (name == null) || !containsCurrentAccount(accounts);
    }

    /**
     * Puts the current account ahead of every other one and orders the rest with compareByName.
     * After sortAccounts, index 0 therefore holds the current account whenever it is in the list.
     */
    private int compareCurrentFirst(PhoenixAccount accounta, PhoenixAccount accountb) {
        // If either account is signed in ("CurrentAccount"), return that account first
        if (isCurrentAccount(accounta)) {
            return -1;
        } else if (isCurrentAccount(accountb)) {
            return 1;
        }

        // If neither account is the current account, do name comparison only
        return compareByName(accounta, accountb);
    }

    @VisibleForTesting
    void buildCollapsedViewTypes() {
        if (isSignedOut()) {
            collapsedViewTypes = new int[]{ACCOUNT_ROW};
        } else {
            collapsedViewTypes = new int[]{ACCOUNT_ROW, ACTION_ROW};
        }
    }

    @VisibleForTesting
    void buildExpandedViewTypes() {
        // The action row is dropped both when signed out and when the current account is not in
        // the list, which leaves only the manage header.
        if (isCurrentAccountMissing() || isSignedOut()) {
            expandedViewTypes = new int[]{HEADER};
        } else {
           expandedViewTypes = new int[]{HEADER, ACTION_ROW};
        }
    }

    /**
     * Decides whether the action row appears, in both the collapsed and the expanded layouts.
     */
    boolean isSignedOut() {
        return (!PhoenixUtils.ClassChecker.isAccountKeyActivityPresent());
    }

    /**
     * Only flips the flag. Callers must refresh the list themselves, as toggleAndRefresh does,
     * because getItemCount and getItemViewType both depend on it.
     */
    void toggleExpanded() {
        expanded = !expanded;
    }


    /**
     * Stores a sorted copy and rebuilds the expanded row types, since they depend on whether the
     * current account is in the new list. It then refreshes every row.
     */
    void setAccounts(List<PhoenixAccount> accounts) {
        this.accounts = sortAccounts(accounts);
        buildExpandedViewTypes();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        //if there are no accounts OR we're in edge-case where the
        //Fragment/Activity has accounts but there is no current account in the list of accounts
        //show a view with a footer
        if (accounts.isEmpty() || (mode == AccountListMode.ACCOUNT_SIDEBAR_FRAGMENT && isCurrentAccountMissing())) {
            return emptyViewTypes.length;
        }
        // Examples in sidebar mode, signed in, with two accounts: collapsed gives 2 rows
        // (ACCOUNT_ROW, ACTION_ROW), and expanded with the current account present gives 2 + 2 =
        // 4. In switcher mode a missing current account does not switch to the footer.
        if (expanded) {
            return accounts.size() + expandedViewTypes.length;
        } else {
            return collapsedViewTypes.length;
        }
    }

    @Override
    public int getItemViewType(int position) {
        //if there are no accounts or we're hitting the edge-case where the
        //Fragment/Activity has accounts but there is no current account in the list of accounts
        //show a view with a footer
        if (accounts.isEmpty() || (mode == AccountListMode.ACCOUNT_SIDEBAR_FRAGMENT && isCurrentAccountMissing())) {
            // Follows the same branches as getItemCount, so each position stays within the array
            // or list that the branch indexes.
            return emptyViewTypes[position];
        }
        if (expanded) {
            return getAccountViewType(position);
        } else {
            return collapsedViewTypes[position];
        }
    }

    /**
     * Looks up the current account by its stored name through AuthManagerImpl and tests membership
     * with List.contains, so the result depends on how PhoenixAccount defines equals. Needs the
     * context that onAttachedToRecyclerView sets.
     */
    boolean containsCurrentAccount(List<PhoenixAccount> accounts){
        String accountName = getCurrentAccountName();
        PhoenixAccount currentAccount = AuthManagerImpl.getInstance(context).getAccountById(accountName);
        return accounts.contains(currentAccount);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Application context, kept for the life of the adapter. getCurrentAccountName,
        // containsCurrentAccount and the holder constructors all read it, so none of them work
        // before this runs.
        context = recyclerView.getContext().getApplicationContext();

        //Make sure the items in the list are sorted in the appropriate order
        accounts = sortAccounts(accounts);


        //Build the view types needed for the start state
        buildCollapsedViewTypes();
        buildExpandedViewTypes();
        //New view for Account Switcher page
        if (mode == AccountListMode.ACCOUNT_SWITCHER) {
            // Switcher mode shows the switch icon and hides the expand icon. Sidebar mode does the
            // opposite.
            expanded = true;
            secondaryVisibility = View.GONE;
            primaryVisibility = View.VISIBLE;
        } else {
            expanded = false;
            secondaryVisibility = View.VISIBLE;
            primaryVisibility = View.GONE;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // HEADER and FOOTER rows hold no account and need no binding. Account rows index accounts
        // by position. This lines up because expanded account rows come first, and the collapsed
        // ACCOUNT_ROW sits at position 0, where sorting puts the current account.
        switch (holder.getItemViewType()) {
            case ACCOUNT_ROW: {
                ((ExpandableAccountHolder) holder).bindAccount(accounts.get(position));
                break;
            }
            case ACTION_ROW: {
                ((AddAccountHolder) holder).bindAccount(accounts.get(0));
                break;
            }
            case ACCOUNT_ACTION_ROW: {
                ((AccountSwitcherHolder) holder).bindAccount(accounts.get(position));
                break;
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder holder;
        View view;
        switch (viewType) {
            case ACCOUNT_ROW: {
                //if we're in side panel mode, use the expandable header, otherwise use the simplified row
                view =
                        inflater.inflate(mode == AccountListMode.ACCOUNT_SIDEBAR_FRAGMENT ? R.layout.sidebar_account_header_row : R.layout.switcher_account_header_row, parent, false);
                holder = new ExpandableAccountHolder(view);
                break;
            }
            case ACTION_ROW: {
                view =
                        inflater.inflate(mode == AccountListMode.ACCOUNT_SIDEBAR_FRAGMENT ? R.layout.sidebar_action_row : R.layout.switcher_action_row, parent, false);
                holder = new AddAccountHolder(view);
                break;
            }
            case HEADER: {
                // HEADER reuses the action-row layout, and ManageAccountsHolder fills in its own
                // label and icon.
                view = inflater.inflate(mode == AccountListMode.ACCOUNT_SIDEBAR_FRAGMENT ? R.layout.sidebar_action_row : R.layout.switcher_action_row,  parent, false);
                holder = new ManageAccountsHolder(view);
                break;
            }
            case ACCOUNT_ACTION_ROW: {
                view =
                        inflater.inflate(mode == AccountListMode.ACCOUNT_SIDEBAR_FRAGMENT ? R.layout.sidebar_account_row : R.layout.switcher_account_row, parent, false);
                holder = new AccountSwitcherHolder(view);
                break;
            }
            case FOOTER: {
                view =
                        inflater.inflate(mode == AccountListMode.ACCOUNT_SIDEBAR_FRAGMENT ? R.layout.sidebar_footer : R.layout.switcher_footer, parent, false);
                holder = new FooterHolder(view);
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid View Type");
        }
        return holder;
    }

    /**
     * Reads the stored current account through CurrentAccount with the application context.
     * Callers treat a null result as no current account.
     */
    String getCurrentAccountName() {
        return CurrentAccount.get(context);
    }

    @VisibleForTesting
    List<PhoenixAccount> sortAccounts(List<PhoenixAccount> accounts) {
        // Sorts a new ArrayList copy, so the caller's list is left unchanged. Collections.sort is
        // stable, so accounts that compare equal keep their input order.
        ArrayList<PhoenixAccount> sortedAccounts = new ArrayList<>(accounts);
        if (accounts.size() > 0) {
            Collections.sort(sortedAccounts, (a1, a2) -> compareCurrentFirst(a1, a2));
        }
        return sortedAccounts;
    }

    /**
     * Only a weak reference is kept, so the caller must hold the listener itself. Otherwise
     * callbacks stop once the listener is collected.
     */
    void setListener(AccountListListener listener) {
        this.listener = new WeakReference<>(listener);
    }

    /**
     * Action row labelled with the add-account text and icon. A click reports the bound account
     * (the first in the list) to the listener, split by whether it is active.
     */
    class AddAccountHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        private PhoenixAccount selectedAccount;

        AddAccountHolder(View view) {
            super(view);
            TextView adhoc = view.findViewById(R.id.action_label);
            adhoc.setText(context.getString(R.string.add_account_row_label));
            ImageView plus = view.findViewById(R.id.action_icon);
            plus.setImageResource(DrawableIds.addAccountIcon);
            view.setOnClickListener(this);

            // Resolves the list tint colour from the current theme. It is used only to tint the
            // divider in sidebar mode; switcher mode hides the divider instead.
            int textColor = UiUtils.ThemeUtils.resolveThemeAttribute(plus.getContext(),
                    R.attr.accountListTintColor).data;

            View line = view.findViewById(R.id.divider_line);
            if (mode == AccountListMode.ACCOUNT_SWITCHER) {
                line.setVisibility(View.GONE);
            } else {
                line.getBackground().setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
            }
        }
        void bindAccount(PhoenixAccount account) {
            this.selectedAccount = account;
        }

        @Override
        public void onClick(View v) {
            if (listener != null && listener.get() != null) {
                // Inactive accounts are passed on by guid only, while active ones pass the whole
                // account.
                if (!selectedAccount.isActive()) {
                    listener.get().onInactiveAccountSelected(selectedAccount.getGuid());
                } else {
                    listener.get().onActiveAccountSelected(selectedAccount);
                }
            }
        }
    }

    //Row for the current account, which expands or collapses the list
    class ExpandableAccountHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        @VisibleForTesting
        PhoenixAccount account;
        final TextView manageView;
        final TextView subtitleView;
        final ImageView expandIcon;
        /**
         * Weak, so a recycled holder does not keep the view's context alive. bindAccount does
         * nothing once it has been cleared.
         */
        WeakReference<Context> contextRef;
        final ImageView arrowView;
        final ImageView switchIcon;
        final View extraView;
        private final TextView titleView;
        private final ImageView avatarView;
        private LinearLayout container;
        private View itemRoot;
        private ObjectAnimator rotationAnimator;

        ExpandableAccountHolder(View view) {
            super(view);
            contextRef = new WeakReference<>(view.getContext());
            titleView = view.findViewById(R.id.account_title);
            subtitleView = view.findViewById(R.id.account_subtitle);
            avatarView = view.findViewById(R.id.account_avatar);
            switchIcon = view.findViewById(R.id.switch_icon);
            expandIcon = view.findViewById(R.id.expand_icon);
            itemRoot = view;
            manageView = view.findViewById(R.id.manage_account);
            arrowView = view.findViewById(R.id.account_arrow);
            container = view.findViewById(R.id.account_info_container);
            manageView.setOnClickListener(this);
            extraView = view.findViewById(R.id.account_extra);

        }

        /**
         * Rotates the expand icon by 180 degrees over 200 ms: from 0 to 180 when expanded, and
         * from 180 to 360 when collapsed, which ends at the same angle as 0. The animator is
         * created once and reused with new start and end values.
         */
        private void animateRotation() {
            float startRotation = expanded ? 0 : 180;
            if (rotationAnimator == null) {
                rotationAnimator = ObjectAnimator.ofFloat(expandIcon, "rotation", startRotation, startRotation + 180);
                rotationAnimator.setDuration(200);
            } else {
                rotationAnimator.setFloatValues(startRotation, startRotation + 180);
            }
            rotationAnimator.start();
        }

        /**
         * Title preference is nickname, then token type, then guid. For example, nickname "Work"
         * with guid "abc" shows "Work" above "abc". With neither nickname nor token type, the guid
         * becomes the title and the subtitle is set to INVISIBLE, which keeps its space in the
         * layout.
         */
        private void bindNames(PhoenixAccount account) {
            String guid = account.getGuid();
            String nickname = account.getNickname();
            //Bind the display and status messages, depending on what was passed in
            subtitleView.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(nickname)) {
                titleView.setText(nickname);
                subtitleView.setText(guid);
            } else if (!TextUtils.isEmpty(account.getTokenType())) {
                titleView.setText(account.getTokenType());
                subtitleView.setText(guid);
            } else {
                titleView.setText(guid);
                subtitleView.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * The flag is flipped before the refresh so getItemCount sees the new state. The animation
         * reads the new flag to choose its direction.
         */
        private void toggleAndRefresh() {
            AccountListAdapter.this.toggleExpanded();
            AccountListAdapter.this.notifyDataSetChanged();
            animateRotation();
        }

        void bindAccount(PhoenixAccount account) {
            // Skips binding entirely for a null account, an empty guid or a cleared context, so
            // the row keeps whatever it showed before.
            if (account != null && (!TextUtils.isEmpty(account.getGuid())) && contextRef.get() != null) {
                switchIcon.setVisibility(primaryVisibility);
                expandIcon.setVisibility(secondaryVisibility);
                expandIcon.setOnClickListener(this);
                //Bind the display and status messages, depending on what was passed in
                this.account = account;
                bindNames(account);
                //Load the account icon
                ImageLoader.load(NetworkClient.getInstance(contextRef.get()).getOkHttpClient(), contextRef.get(), this.account.getUsername2(), avatarView);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)container.getLayoutParams();
                itemRoot.setOnClickListener(this);
                itemRoot.setContentDescription(account.getGuid() + "," + itemView.getContext().getString(StringResourceIds.stringIdLowerN));

                // Runs on every bind, so the refresh that follows a toggle also replays the
                // rotation for the current expanded state.
                animateRotation();
                // The info container is laid out before the arrow for inactive accounts, before
                // the expand icon in sidebar mode, and before the switch icon in switcher mode.
                if (!account.isActive()) {
                    arrowView.setVisibility(View.VISIBLE);
                    params.addRule(RelativeLayout.START_OF, R.id.account_arrow);
                } else if (mode == AccountListMode.ACCOUNT_SIDEBAR_FRAGMENT) {
                    arrowView.setVisibility(View.GONE);
                    params.addRule(RelativeLayout.START_OF, R.id.expand_icon);
                } else {
                    arrowView.setVisibility(View.GONE);
                    params.addRule(RelativeLayout.START_OF, R.id.switch_icon);
                }
                arrowView.setOnClickListener(this);
            }
        }
        @Override
        public void onClick(View v) {
            // The expand icon toggles the list even for an inactive account. Any other click on an
            // inactive account only reports it to the listener.
            if (v == expandIcon) {
                toggleAndRefresh();
                return;
            }
            if (!account.isActive()) {
                if (listener != null && listener.get() != null) {
                    listener.get().onInactiveAccountSelected(account.getGuid());
                }
                return;
            }
            if (v == manageView) {
                if (listener != null && listener.get() != null) {
                    listener.get().onManageAccountClicked(account);
                }
            } else if (mode == AccountListMode.ACCOUNT_SIDEBAR_FRAGMENT && v == itemRoot) {
                toggleAndRefresh();
            }
        }
    }

    /**
     * Single row shown in the empty state. A click on its action view calls onAddAccountClicked.
     */
    class FooterHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final View actionView;
        private final TextView label;

        FooterHolder(View view) {
            super(view);
            actionView = view.findViewById(R.id.footer_action);
            label = view.findViewById(R.id.footer_label);
            String labelReplacement = context.getString(R.string.footer_label);
            String addAccount = context.getString(R.string.footer_add_account_label);
            addAccount = addAccount.trim().replaceAll("\\s","\u00A0");
            label.setText(String.format("%1$s / %2$s", labelReplacement, addAccount));
            // The content description joins the two parts with a space instead of the slash used
            // on screen.
            label.setContentDescription(labelReplacement + " " + addAccount);
            actionView.setOnClickListener(this);
            actionView.setBackgroundResource(DrawableIds.footerBackground);
        }

        @Override
        public void onClick(View v) {
            if (listener != null && listener.get() != null) {
                listener.get().onAddAccountClicked();
            }
        }
    }

    /**
     * Manage-accounts row built on the action-row layout. It tints its divider in both modes, and
     * a click calls onManageAccountsClicked.
     */
    class ManageAccountsHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        ManageAccountsHolder(View view) {
            super(view);
            TextView adhoc = view.findViewById(R.id.action_label);
            adhoc.setText(context.getString(R.string.manage_accounts_row_label));
            ImageView settingsIcon = view.findViewById(R.id.action_icon);
            settingsIcon.setImageResource(DrawableIds.manageAccountsIcon);
            view.setOnClickListener(this);
            int textColor = UiUtils.ThemeUtils.resolveThemeAttribute(settingsIcon.getContext(),
                    R.attr.accountListTintColor).data;
            view.findViewById(R.id.divider_line).getBackground().setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
        }

        @Override
        public void onClick(View v) {
            if (listener != null && listener.get() != null) {
                listener.get().onManageAccountsClicked();
            }
        }

    }

    /**
     * Row for an account that is not current. An active account is switched to, after any
     * signed-in session finishes its task; an inactive one is only reported.
     */
    class AccountSwitcherHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        @VisibleForTesting
        PhoenixAccount account;
        final TextView subtitleView;
        final ImageView actionIcon;
        final View menuView;
        WeakReference<Context> contextRef;
        private final TextView nameView;
        private final ImageView avatarView;
        private LinearLayout container;
        private View rootView;

        AccountSwitcherHolder(View view) {
            super(view);
            contextRef = new WeakReference<>(view.getContext());
            nameView = view.findViewById(R.id.account_title);
            subtitleView = view.findViewById(R.id.account_subtitle);
            avatarView = view.findViewById(R.id.account_avatar);
            actionIcon = view.findViewById(R.id.account_arrow);
            container = view.findViewById(R.id.account_info_container);
            rootView = view;
            menuView = view.findViewById(R.id.account_extra);
        }

        private void notifyHeaderAction() {
            if (listener != null && listener.get() != null) {
                listener.get().onHeaderActionClicked();
            }
        }

        /**
         * Makes the account at the clicked position current, using the adapter position captured
         * when the click happened. setAccounts then re-sorts so that account moves to the top and
         * rebuilds the expanded rows, before the listener hears about the switch.
         */
        private void switchToAccount(View v, int position, PhoenixAccount a) {
            AnalyticsLogger.getInstance().logEvent("phnx_account_switcher_account_picked", null);
            CurrentAccount.set(v.getContext(), accounts.get(position).getGuid());
            AccountListAdapter.this.setAccounts(accounts);
            if (listener != null && listener.get() != null) {
                listener.get().onAccountSwitched(a);
            }
        }

        private void bindNames(PhoenixAccount account) {
            String guid = account.getGuid();
            String nickname = account.getNickname();
            //Bind the display and status messages, depending on what was passed in
            subtitleView.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(nickname)) {
                nameView.setText(nickname);
                subtitleView.setText(guid);
            } else if (!TextUtils.isEmpty(account.getTokenType())) {
                nameView.setText(account.getTokenType());
                subtitleView.setText(guid);
            } else {
                nameView.setText(guid);
                subtitleView.setVisibility(View.INVISIBLE);
            }
        }

        private void notifyListenerUpdate() {
            if (listener != null && listener.get() != null) {
                listener.get().onAccountListUpdated();
            }
        }

        /**
         * Posts to the main looper so the switch and its list refresh run on the main thread,
         * whichever thread the AuthCallback arrives on. On the path with no session it still runs
         * after the current click handling returns.
         */
        private void postSwitchAccount(View v, int position, PhoenixAccount a) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> switchToAccount(v, position, a));
        }

        void bindAccount(PhoenixAccount account) {
            if (account != null && (!TextUtils.isEmpty(account.getGuid())) && contextRef.get() != null) {
                this.account = account;
                bindNames(account);
                ImageLoader.load(NetworkClient.getInstance(contextRef.get()).getOkHttpClient(), contextRef.get(), this.account.getUsername2(), avatarView);
                rootView.setOnClickListener(this);
                rootView.setContentDescription(account.getGuid() + "," + itemView.getContext().getString(StringResourceIds.stringIdLowerN));
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)container.getLayoutParams();
                // Each branch removes the rule the other branch adds, so a recycled row never
                // keeps both. Inactive accounts place the info before the arrow; active ones hide
                // the arrow and align the info with the row end.
                if (!account.isActive()) {
                    actionIcon.setVisibility(View.VISIBLE);
                    params.removeRule(RelativeLayout.ALIGN_END);
                    params.addRule(RelativeLayout.START_OF, R.id.account_arrow);
                } else {
                    actionIcon.setVisibility(View.GONE);
                    params.removeRule(RelativeLayout.START_OF);
                    params.addRule(RelativeLayout.ALIGN_END, R.id.account_row_end);
                }
                actionIcon.setOnClickListener(this);
            }
        }

        @VisibleForTesting
        AccountSession getSignedInAccount() {
            String id = getCurrentAccountId();
            if (!TextUtils.isEmpty(id)) {
                return (AccountSession)AuthManagerImpl.getInstance(context).getAccountById(id);
            }
            return null;
        }

        @VisibleForTesting
        String getCurrentAccountId() {
            return AccountUtils.getCurrentAccountName(context);
        }

        @Override
        public void onClick(View v) {
            // Inactive accounts are only reported. A row that is no longer at a valid position is
            // ignored. With no network, a dialog is shown and nothing changes.
            int position = getAdapterPosition();
            if (!account.isActive()) {
                if (listener != null && listener.get() != null) {
                    listener.get().onInactiveAccountSelected(account.getGuid());
                }
                return;
            }
            // NO_POSITION means the holder is not tied to an adapter position at the moment, so
            // there is no index to switch to.
            if (position != RecyclerView.NO_POSITION) {
                if (!NetworkClient.isNetworkConnected(v.getContext())) {
                    DialogHelper.showTitledMessageFromContext(
                            v.getContext(),
                            v.getContext().getString(StringResourceIds.stringIdGAlt),
                            v.getContext().getString(StringResourceIds.stringIdLowerCAlt));
                    return;
                }
                AccountSession signedInAccount = getSignedInAccount();
                if (signedInAccount != null) {
                    PhoenixUtils.Logger.logVerbose("DISASSOCIATE", "In Switcher: " + signedInAccount.getGuid());
                    notifyListenerUpdate();
                    // Both callbacks first call onHeaderActionClicked. The dialog for other error
                    // codes is posted to the main looper so it is shown from the main thread, and
                    // the current account stays unchanged.
                    signedInAccount.executeTask(v.getContext(), new AuthCallback() {
                        @Override
                        public void onError(int errorCode) {
                            notifyHeaderAction();
                            // 401 and 403 still switch the account, other errors show a dialog
                            if (errorCode == 401 || errorCode == 403) {
                                postSwitchAccount(v, position, account);
                            } else {
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(() -> {
                                    Context c = v.getContext();
                                    DialogHelper.showTitledMessageFromContext(
                                            c,
                                            c.getString(StringResourceIds.stringIdGAlt),
                                            c.getString(StringResourceIds.stringIdBAlt));
                                });
                            }
                        }

                        @Override
                        public void onSuccess() {
                            notifyHeaderAction();
                            postSwitchAccount(v, position, account);
                        }
                    });
                } else {
                    // With no signed-in session, the switch happens without running any task.
                    postSwitchAccount(v, position, account);
                }
            }
        }
    }

}
