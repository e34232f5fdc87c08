/*
 * List adapter that shows one row per bound account with its tsn and online status, and sends each
 * row's two button taps back to the owning AccountsActivity. The activity is held through a
 * WeakReference and read with get() for inflation, strings and callbacks. The delete button asks
 * for confirmation and then calls decoupleAccount, while the switch button calls alterLogin with
 * the row's tsn and password.
 */
package com.fenvoro.android.adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenvoro.android.R;
import com.fenvoro.android.bean.AccountEntity;
import com.fenvoro.android.ui.AccountsActivity;

import java.lang.ref.WeakReference;
import java.util.List;

public class AccountsAdapter extends BaseAdapter {

    private WeakReference<AccountsActivity> mContext = null;
    private List<AccountEntity> dataSource = null;

    public AccountsAdapter(AccountsActivity ctx, List<AccountEntity> dataArr) {
        mContext = new WeakReference<AccountsActivity>(ctx);
        // The list is kept by reference, so changes the activity makes to it appear after
        // notifyDataSetChanged.
        dataSource = dataArr;
    }

    public int getCount() {
        if (dataSource != null)
            return dataSource.size();
        return 0;
    }

    @Override
    public Object getItem(int position) {
        if (dataSource != null)
            return dataSource.get(position);
        return null;
    }

    @Override
    public long getItemId(int position) {

        // Row ids are just positions, so they do not follow an item when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView,ViewGroup parent) {
        ViewHolder holder = null;
        LayoutInflater inflater = LayoutInflater.from(mContext.get());
        // Rows are reused: a recycled view carries its holder in its tag, so findViewById runs
        // only when a row is first inflated.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listitem_account, null, false);
            holder = new ViewHolder();
            holder.tv_accout= (TextView) convertView.findViewById(R.id.tv_accout);
            holder.tv_onlinestatus= (TextView) convertView.findViewById(R.id.tv_onlinestatus);
            convertView.setTag(holder);
        } else {
           holder = (ViewHolder) convertView.getTag();
        }
        
        // getCount reports 0 for a null list, so the ListView never requests a row here when the
        // list is null.
        final AccountEntity info = dataSource.get(position);
        if(info!= null){
            holder.tv_accout.setText(info.getRelationTsn());
            // Status 1 shows online, 2 shows sleep, and any other value, including 0 or a negative
            // one, shows offline.
            if(info.getOnlineStatus() == 1 ){
                holder.tv_onlinestatus.setText(mContext.get().getString(R.string.online));
            }else if(info.getOnlineStatus() == 2 ){
                holder.tv_onlinestatus.setText(mContext.get().getString(R.string.sleep));
            }else{
                holder.tv_onlinestatus.setText(mContext.get().getString(R.string.offline));
            }
            // Listeners are set on every call, replacing those left on a recycled view, so each
            // button acts on the row now shown.
            convertView.findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext.get());
                    builder.setIcon(mContext.get().getResources().getDrawable(R.drawable.ic_warning))
                   .setTitle(mContext.get().getResources().getString(R.string.tip))
                   .setMessage(mContext.get().getResources().getString(R.string.sure2_decoupling))
                   .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialog,int which) {
                        // The account is the one bound to this row, even if the list changed meanwhile.
                        mContext.get().decoupleAccount(info.getRelationTsn());
                    }
                   })
                   .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        
                    }
                   });
                    builder.create().show();
                }
               
            });
            convertView.findViewById(R.id.btn_alter_login).setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    // Unlike delete, this looks the entry up by position when the button is
                    // tapped, so it uses whatever item is at that index at that moment.
                    mContext.get().alterLogin(dataSource.get(position).getRelationTsn(),dataSource.get(position).getPassWord());
                }
               
            });
        }
        return convertView;
    }

    private class ViewHolder{
        TextView tv_onlinestatus;
        TextView tv_accout;
    }

}
