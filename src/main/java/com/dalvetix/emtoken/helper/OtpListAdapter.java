/*
 * Binds a list of OTP accounts to rows of a list view. The accounts list is held by reference and
 * must be set before the view asks for counts or rows; selected marks one account, matched by
 * identity, whose row is shown blue with its created date visible. Each row's delete icon reports
 * its position to the OnDeleteListener given at construction, which decides what deletion means.
 */
package com.dalvetix.emtoken.helper;

import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvetix.emtoken.MainActivity;
import com.dalvetix.emtoken.R;

import java.util.List;

public class OtpListAdapter extends BaseAdapter {
    OnDeleteListener listener;
    /**
     * These hold the views of whichever row was bound last, as getView overwrites them on every
     * call.
     */
    ProgressIndicator progressIndicator;
    LinearLayout rowLayout;
    private List<OtpAccount> accounts;
    private OtpAccount selected;

    public OtpListAdapter(OnDeleteListener listener) {
        this.listener = listener;

    }


    public OtpAccount getSelected() {
        return selected;
    }

    public OtpAccount getAccount(int i) {
        return getAccounts().get(i);
    }

    public void setSelected(OtpAccount selected) {
        this.selected = selected;
    }

    public void setAccounts(List<OtpAccount> accounts) {
        this.accounts = accounts;
    }

    public List<OtpAccount> getAccounts() {
        return accounts;
    }

    @Override
    public int getCount() {
        return getAccounts().size();
    }

    @Override
    public Object getItem(int position) {
        return getAccount(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift when the list changes order or size.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // check if the view already exists if so, no need to inflate again
        if (convertView == null) {
            // Inflate the custom row layout from your XML.
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.row, parent, false);

        }
        // Recycled rows keep their previous state, so visibility, colours and text are reset on
        // every bind.
        ImageView emtot = convertView.findViewById(R.id.em_tot);
        if (getAccount(position).getProtocol().equals("dalvetix"))
            emtot.setVisibility(View.VISIBLE);
        else
            emtot.setVisibility(View.INVISIBLE);

        // Find the TextViews in the inflated layout.
        TextView issuer = convertView.findViewById(R.id.tvIssuer);
        issuer.setText(Html.fromHtml("<span style=\"color:black;\">"+getAccount(position).getIssuer()+"</span>"));
        TextView label = convertView.findViewById(R.id.textViewLabel);
        // An empty label falls back to the username.
        label.setText(TextUtils.isEmpty(getAccount(position).getLabel()) ? getAccount(position).getUsername() : getAccount(position).getLabel());

        TextView secret = convertView.findViewById(R.id.textViewOTP);
        convertView.setTag(position);
        StringBuilder result = new StringBuilder();
        String secretStr = getAccount(position).getSecret();
        if (secretStr != null) {
            // A space goes before the fourth character, so 123456 shows as 123 456; strings of
            // three characters or fewer are unchanged.
            for (int i = 0; i < secretStr.length(); i++) {
                if (i == 3) {
                    result.append(' ');
                }
                result.append(secretStr.charAt(i));

            }
            secret.setText(result);
        }


        TextView createdDate = convertView.findViewById(R.id.tvCreatedDate);
        // The date string holds HTML markup from OtpAccount, so it is parsed instead of shown raw.
        createdDate.setText(Html.fromHtml( getAccount(position).getCreatedDate()));

        progressIndicator = convertView.findViewById(R.id.determinate_progress_indicator4);
        progressIndicator.setForegroundColor(Color.parseColor("#FAFAFA"));
        progressIndicator.setBackgroundColor(Color.parseColor("#3F51B5"));
        progressIndicator.setPieStyle(true);
        rowLayout = convertView.findViewById(R.id.lldrag1);
        rowLayout.setBackgroundColor(MainActivity.getInstance().getResources().getColor(R.color.rowWhite));
        createdDate.setVisibility(View.INVISIBLE);
        // Reference comparison: only the very instance passed to setSelected is highlighted, not
        // an equal copy.
        if (getAccounts().get(position) == getSelected()){
            rowLayout.setBackgroundColor(parent.getResources().getColor(R.color.rowBlue));
            progressIndicator.setForegroundColor(MainActivity.getInstance().getResources().getColor(R.color.rowBlue));
            createdDate.setVisibility(View.VISIBLE);
        }


        // Any exception from reading or setting the progress is printed, so one bad row does not
        // stop the list from drawing.
        try {


            progressIndicator.setValue(getAccount(position).getProgress());
        } catch (Exception e) {
            e.printStackTrace();
        }


        ImageView imageView = convertView.findViewById(R.id.ivDelete);
        // The listener captures the position bound now; a recycled view gets a new listener on its
        // next bind.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onDelete(position);
            }
        });

        return convertView;
    }

    public interface OnDeleteListener {
        void onDelete(int position);
    }
}
