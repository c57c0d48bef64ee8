/*
 * Shows the stored one-time-password accounts in a reorderable list, adds new ones from scanned QR
 * codes, and keeps each code and its countdown bar current. Accounts load from AccountStorage into
 * the accounts list in onCreate. Drops, adapter deletes and new scans are saved at once with
 * AccountStorage.saveAccounts and then redrawn with notifyDataSetChanged. A Handler-driven ticker,
 * posted in onResume and removed in onPause, recomputes every code once a second. Long-pressing a
 * row copies its code and opens a contextual action mode whose rename and remove dialogs change
 * the selected account, and the list is saved when that mode is destroyed.
 */
package com.dalvetix.emtoken;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetix.emtoken.helper.AccountStorage;
import com.dalvetix.emtoken.helper.DampedInterpolator;
import com.dalvetix.emtoken.helper.OtpAccount;
import com.dalvetix.emtoken.helper.OtpListAdapter;
import com.dalvetix.emtoken.helper.ProgressIndicator;
import com.dalvetix.emtoken.helper.TotpGenerator;
import com.google.zxing.integration.android.IntentIntegrator;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Implementing ActionMode.Callback lets startActionMode(this) route the contextual bar's lifecycle
 * back here, and OtpListAdapter.OnDeleteListener lets the adapter report a row removal by
 * position.
 */
public class MainActivity extends AppCompatActivity implements ActionMode.Callback ,OtpListAdapter.OnDeleteListener{
    /**
     * Seconds elapsed in the current 30-second period, from 0 to 29, set by the ticker.
     */
    int currentSecond;
    Toolbar toolbar;
    FloatingActionButton scanFab;
    FloatingActionButton scanFabHint;
    ConstraintLayout.LayoutParams scanFabParams;
    TextView addAccountText;
    LinearLayout scanPromptLayout;
    ConstraintLayout accountsLayout;
    DragSortListView listView;
    private Handler handler;
    private Runnable ticker;
    DragSortController dragController;
    private OtpListAdapter accountAdapter;
    private ArrayList<OtpAccount> accounts;
    /**
     * Holds the same count as currentSecond as a float; refreshProgress divides it by 30 to fill a
     * row's indicator, and a value of 0 marks a new period.
     */
    float progress =0;
    /**
     * Non-null only between onCreateActionMode and onDestroyActionMode; the list click handlers
     * use it to tell whether the contextual bar is open.
     */
    private ActionMode actionMode =null;
    /**
     * Account chosen by the last long-press or in-mode click; onPrepareActionMode hands it to the
     * adapter as the selection.
     */
    private OtpAccount selectedAccount=null;
    /**
     * Set to the activity in onCreate and returned by getInstance, so it stays null until the
     * first onCreate.
     */
    static MainActivity instance=null;

    public static MainActivity getInstance(){
        return instance;
    }

    /**
     * Installs the toolbar as the support action bar and blanks its built-in title, so the custom
     * toolbar_text view shows the app name instead; that text is set only when the action bar
     * exists.
     */
    private void initToolbar() {
        toolbar = findViewById(R.id.toolbar_id);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            ((TextView) findViewById(R.id.toolbar_text)).setText("emToken Authenticator");
        }
    }


    /**
     * Called by DragSortListView when a dragged row is dropped. Removing at from and then
     * inserting at to leaves the item at final index to: for example, [A, B, C] with drop(0, 2)
     * becomes [B, C] and then [B, C, A]. Equal indexes skip both the reorder and the save.
     */
    public DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            if (from != to) {
                OtpAccount item = accounts.remove(from);
                accounts.add(to, item);
                AccountStorage.saveAccounts(MainActivity.this, accounts);
                accountAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Removes the account by list position, saves the shortened list and redraws the rows.
     */
    @Override
    public void onDelete(int position) {
        accounts.remove(position);
        AccountStorage.saveAccounts(this, accounts);
        accountAdapter.notifyDataSetChanged();
    }

    /**
     * Updates one row's progress indicator in place without rebuilding the list. The adapter
     * position becomes a child index by subtracting the first visible position, so position 7 with
     * row 5 at the top reads child 2. Rows scrolled off screen give null and are skipped.
     */
    public void refreshProgress(int position) {
        int firstVisible = this.listView.getFirstVisiblePosition();
        View row = this.listView.getChildAt(position - firstVisible);
        if (row != null) {
            ((ProgressIndicator) row.findViewById(R.id.determinate_progress_indicator4)).setValue(this.progress/30f);
        }
    }

    /**
     * Handles the remove and rename items, both acting on the adapter's current selection and
     * returning true; other items return false. Each dialog button ends the mode, and
     * onDestroyActionMode then saves the list.
     */
    @Override
    public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.action_delete) {
            String title = "";
            // The title names the account by its label when one is set, otherwise as issuer,
            // colon, username.
            if (!TextUtils.isEmpty(accountAdapter.getSelected().getLabel()))
                title = getString(R.string.alert_remove) + accountAdapter.getSelected().getLabel() + " ?";
            else
                title = getString(R.string.alert_remove) + accountAdapter.getSelected().getIssuer() + ": " + accountAdapter.getSelected().getUsername() + " ?";

            AlertDialog.Builder ald = new AlertDialog.Builder(MainActivity.this);
            ald.setTitle(title);
            ald.setMessage(R.string.msg_confirm_delete);
            ald.setPositiveButton(R.string.button_remove, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Removes by object rather than by position; the save happens in
                    // onDestroyActionMode, which mode.finish triggers.
                    accounts.remove(accountAdapter.getSelected());
                    // When the last account goes, the list area is hidden and the scan prompt is
                    // shown instead.
                    if (accounts.isEmpty()) {
                        accountsLayout.setVisibility(View.GONE);
                        scanPromptLayout.setVisibility(View.VISIBLE);
                    }
                    mode.finish();
                }
            });

            ald.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    mode.finish();
                }
            });

            ald.show();
            return true;
        } else if (id == R.id.action_edit) {
            AlertDialog.Builder ald = new AlertDialog.Builder(MainActivity.this);
            ald.setTitle(R.string.alert_rename);
            LayoutInflater inflater = LayoutInflater.from(this);
            View view = inflater.inflate(R.layout.rename_layout, null);
            final AppCompatEditText issuerText = view.findViewById(R.id.etIssuer);
            final AppCompatEditText usernameText = view.findViewById(R.id.etUsername);
            // The username field is prefilled with the label when one exists, because saving
            // clears the label.
            usernameText.setText(TextUtils.isEmpty(accountAdapter.getSelected().getLabel()) ? accountAdapter.getSelected().getUsername() : accountAdapter.getSelected().getLabel());
            issuerText.setText(accountAdapter.getSelected().getIssuer());
            ald.setView(view);
            ald.setPositiveButton(R.string.button_save, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    accountAdapter.getSelected().setIssuer(issuerText.getEditableText().toString());
                    accountAdapter.getSelected().setUsername(usernameText.getEditableText().toString());
                    // With the label cleared, the delete title and the duplicate check in this
                    // activity fall back to the edited issuer and username.
                    accountAdapter.getSelected().setLabel("");
                    mode.finish();
                }
            });

            ald.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    mode.finish();
                }
            });

            ald.create().show();
            return true;
        }
        return false;
    }

    /**
     * Receives the QR scan started by scanQRCode; other request codes and cancelled scans only
     * reach the superclass call.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == IntentIntegrator.REQUEST_CODE && resultCode == RESULT_OK) {
            OtpAccount account;
            try {
                // Any exception while parsing the scanned text or generating a code, including a
                // null result intent, goes to the catch block, which shows the invalid-QR dialog
                // and adds nothing.
                account =new OtpAccount(data.getStringExtra("SCAN_RESULT"));
                // The secret field is filled with the current code computed from the secret bytes;
                // this is the value later copied to the clipboard as the verification code.
                account.setSecret(TotpGenerator.currentCode(account.getSecretBytes()));
                boolean duplicate=false;

                // A scanned account counts as a duplicate when protocol and secret bytes match
                // and, if it has a label, the labels match, or otherwise both issuer and username
                // match. The first match ends the search.
                for (final OtpAccount a:accounts){
                    if (!TextUtils.isEmpty(account.getLabel()))
                    {
                        if (a.getProtocol().equals(account.getProtocol()) && a.getLabel().equals(account.getLabel()) && Arrays.equals(a.getSecretBytes(),account.getSecretBytes()))
                        {
                            duplicate=true;
                            break;
                        }
                    }
                    else
                    {
                        if (a.getProtocol().equals(account.getProtocol()) && a.getIssuer().equals(account.getIssuer()) && a.getUsername().equals(account.getUsername()) && Arrays.equals(a.getSecretBytes(),account.getSecretBytes()) )
                        {
                            duplicate=true;
                            break;
                        }
                    }
                }
                // A duplicate only shows a notice, and the list and storage stay unchanged.
                if (duplicate){
                    final String message= (!TextUtils.isEmpty(account.getLabel())) ? "Already contain "+account.getLabel() : "Already contain "+account.getIssuer()+account.getUsername();
                    new AlertDialog.Builder(this)
                            .setTitle("emToken Authenticator")
                            .setMessage(message)
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
                }
                else{
                    accounts.add(account);
                    AccountStorage.saveAccounts(this, accounts);
                    accountAdapter.notifyDataSetChanged();
                }
            }catch (Exception e){
                e.printStackTrace();
                new AlertDialog.Builder(this)
                        .setTitle("emToken Authenticator")
                        .setMessage("Invalid QR Code.")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }).show();
            }

            // Runs after both success and failure, so any non-empty list is shown in place of the
            // scan prompt.
            if(!accounts.isEmpty())
            {
                accountsLayout.setVisibility(View.VISIBLE);
                scanPromptLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Wires the views, drag-and-drop and click handlers and loads the stored accounts. It creates
     * the ticker but does not post it; onResume starts it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        instance=this;

        initToolbar();
        listView=findViewById(R.id.listView);
        // The controller serves as both float-view manager and touch listener, and only a row's
        // ivDrag handle starts a drag.
        dragController = new DragSortController(listView);
        dragController.setDragHandleId(R.id.ivDrag);
        listView.setDropListener(dropListener);
        listView.setFloatViewManager(dragController);
        listView.setOnTouchListener(dragController);
        scanFab = findViewById(R.id.fabScan);
        scanFabParams=(ConstraintLayout.LayoutParams)scanFab.getLayoutParams();
        addAccountText = findViewById(R.id.tvAddAccount);
        accountsLayout = findViewById(R.id.clScan);
        scanPromptLayout = findViewById(R.id.llScanQR);
        accountAdapter = new OtpListAdapter(this);
        accounts=AccountStorage.loadAccounts(this);
        // With no accounts, the list is hidden and the hint button is animated to point the user
        // toward scanning.
        if(accounts.isEmpty()) {
            accountsLayout.setVisibility(View.GONE);
            scanPromptLayout.setVisibility(View.VISIBLE);
            scanFabHint = findViewById(R.id.fabScan1);
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.fabanimate);
            animation.setInterpolator(new DampedInterpolator(0.2, 20));
            scanFabHint.startAnimation(animation);
        }
        accountAdapter.setAccounts(accounts);
        listView.setAdapter(accountAdapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning false while a mode is open leaves the press unconsumed, so no second
                // action mode is started.
                if(actionMode != null)
                    return false;

                selectedAccount = accounts.get(position);
                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("emToken", selectedAccount.getSecret());
                clipboardManager.setPrimaryClip(clipData);
                Toast.makeText(MainActivity.this, "Verification code copied to clipboard.", Toast.LENGTH_SHORT).show();
                // Starting the mode runs onCreateActionMode and then onPrepareActionMode, which
                // marks selectedAccount as the adapter's selection.
                startActionMode(MainActivity.this);
                return true;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Looks for any checked position, stopping at the first true entry.
                boolean checkState = false;
                SparseBooleanArray checked = listView.getCheckedItemPositions();
                for(int i = 0; i < checked.size() && !checkState; i++) {
                    checkState = checked.valueAt(i);
                }

                // A click changes the selection only while the action mode is open; the new
                // account is highlighted, its username becomes the bar title and its code is
                // copied.
                if (checkState && actionMode != null) {
                    selectedAccount = accounts.get(position);
                    accountAdapter.setSelected(selectedAccount);
                    accountAdapter.notifyDataSetChanged();
                    actionMode.setTitle(accountAdapter.getSelected().getUsername());
                    ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clipData = ClipData.newPlainText("emToken", selectedAccount.getSecret());
                    clipboardManager.setPrimaryClip(clipData);
                    Toast.makeText(MainActivity.this, "Verification code copied to clipboard.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Tapping the list area outside the rows closes the contextual bar.
        accountsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(actionMode != null)
                    actionMode.finish();
            }
        });

        // The info button opens a title-less dialog that shows the version string and closes
        // through its textView4 view.
        findViewById(R.id.ivInfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(MainActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog);
                dialog.show();
                TextView versionText = dialog.findViewById(R.id.tvAppVersion);
                versionText.setText("Version - 1.0.7");

                dialog.findViewById(R.id.textView4).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();

                    }
                });
            }
        });

        handler = new Handler();
        // Recomputes every code once a second and redraws the list at the start of each 30-second period
        ticker = new Runnable() {
            @Override
            public void run() {
                // Seconds since the epoch modulo 30. For example, at 1,000,000,045 seconds the
                // value is 25, so each indicator is set to 25/30 of full.
                currentSecond = (int) (System.currentTimeMillis() / 1000) % 30;
                progress = currentSecond;
                for (int i = 0; i < accountAdapter.getCount(); i++) {
                    // Every account's code is recomputed on each tick, so a new period's code
                    // appears within about a second of the period starting.
                    accountAdapter.getAccount(i).setSecret(TotpGenerator.currentCode(accountAdapter.getAccount(i).getSecretBytes()));
                    refreshProgress(i);
                }

                // The full redraw runs at second 0 of each period and on the first tick after
                // onResume sets needsRefresh; other ticks only touch the progress indicators.
                if(progress == 0 || needsRefresh){
                    needsRefresh = false;
                    accountAdapter.notifyDataSetChanged();
                }

                // Reposts itself, so the loop continues until onPause removes it.
                handler.postDelayed(this, 1000);
            }
        };

    }

    /**
     * Stores the mode so the list handlers can see it, inflates the edit menu and sets the action
     * bar background.
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        actionMode = mode;
        getMenuInflater().inflate(R.menu.menu_edit, menu);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        return true;
    }

    /**
     * Clears the selection and saves the whole list; removals and renames made through the action
     * mode reach storage here.
     */
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        actionMode = null;
        accountAdapter.setSelected(null);
        accountAdapter.notifyDataSetChanged();
        AccountStorage.saveAccounts(this, accounts);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the ticker while the activity is not in the foreground.
        handler.removeCallbacks(ticker);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        accountAdapter.setSelected(selectedAccount);
        accountAdapter.notifyDataSetChanged();
        // Reads the selection's username, so selectedAccount must already be set when the mode
        // starts.
        mode.setTitle(accountAdapter.getSelected().getUsername());
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // needsRefresh forces a full redraw on the next tick, and posting without a delay runs
        // that tick at once.
        needsRefresh = true;
        handler.post(ticker);
    }

    /**
     * Launches the ZXing scan with CaptureActivityAnyOrientation and an unlocked orientation; the
     * result comes back to onActivityResult under IntentIntegrator.REQUEST_CODE.
     */
    public void scanQRCode(View view) {
        new IntentIntegrator(this)
                .setCaptureActivity(CaptureActivityAnyOrientation.class)
                .setOrientationLocked(false)
                .initiateScan();
    }

    /**
     * Set in onResume and cleared by the ticker once it has redrawn the list.
     */
    boolean needsRefresh = false;
}
