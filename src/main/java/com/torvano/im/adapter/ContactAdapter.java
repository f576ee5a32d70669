/*
 * Lists phone contacts, each showing a name and an add or already-added label. Taps on that label
 * are reported by position to an OnRightButtonClickListener. addData replaces the list; when given
 * an empty list it shows a toast and keeps the current rows.
 */
package com.torvano.im.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.torvano.im.R;
import com.torvano.im.data.PhoneNumberBean;

import java.util.ArrayList;
import java.util.List;

public class ContactAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private Context mContext;
    private List<PhoneNumberBean> phoneNumberList = new ArrayList<PhoneNumberBean>();
    private OnRightButtonClickListener mRightButtonClickListener;

    public ContactAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * The given list itself becomes the adapter's data, with no copy made. An empty list shows the
     * have_no_contact toast and leaves the previous data in place.
     */
    public void addData(List<PhoneNumberBean> numberList) {
        if (numberList.size() > 0) {
            phoneNumberList = numberList;
            notifyDataSetChanged();

        } else {
            Toast.makeText(mContext, R.string.have_no_contact, Toast.LENGTH_LONG).show();
        }
    }

    public interface OnRightButtonClickListener {
        void onButtonClick(int position);
    }

    public void setOnRightButtonClickListener(OnRightButtonClickListener listener) {
        mRightButtonClickListener = listener;

    }

    public int getCount() {
        return phoneNumberList.size();
    }

    public PhoneNumberBean getItem(int position) {
        return phoneNumberList.get(position);
    }

    /**
     * Every row reports id 0.
     */
    public long getItemId(int position) {
        return 0;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        // convertView is reused when offered, so each field below is reset on every bind.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.contacts_list_item, null);
        }
        PhoneNumberBean bean = phoneNumberList.get(position);
        TextView nameTv = (TextView) convertView.findViewById(R.id.contact_name);
        TextView addTv = (TextView) convertView.findViewById(R.id.contact_add);
        // Not-yet-added contacts show "add", contacts already added show "already added", and any
        // other state hides the label.
        if (bean.getState() == PhoneNumberBean.STATE_NO_ADD) {
            addTv.setVisibility(View.VISIBLE);
            addTv.setText(R.string.add);
        } else if (bean.getState() == PhoneNumberBean.STATE_ALREAD_ADD) {
            addTv.setVisibility(View.VISIBLE);
            addTv.setText(R.string.already_add);
        } else {
            addTv.setVisibility(View.GONE);
        }
        // 添加的点击事件
        addTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRightButtonClickListener != null) {
                    mRightButtonClickListener.onButtonClick(position);
                }
            }
        });
        nameTv.setText(bean.getName());
        return convertView;
    }

}
