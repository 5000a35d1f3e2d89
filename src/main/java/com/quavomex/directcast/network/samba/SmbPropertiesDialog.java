/*
 * Dialog for adding or editing one SMB share entry. The entry arrives as a Parcelable under "info"
 * in the fragment arguments; without one the dialog runs in add mode. On OK it copies six text
 * fields into the entry, creating one in add mode, and passes it to the target fragment, which
 * must implement OnHostInfoSavedListener.
 */
package com.quavomex.directcast.network.samba;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.quavomex.directcast.litex.R;

public class SmbPropertiesDialog extends DialogFragment
{
  SmbHostInfo hostInfo;
  View view;
  
  public static SmbPropertiesDialog newInstance(SmbHostInfo hostInfo)
  {
    SmbPropertiesDialog f = new SmbPropertiesDialog();
    // A null entry leaves the arguments unset, which onCreateDialog treats as add mode.
    if (hostInfo != null) {
      Bundle args = new Bundle();
      args.putParcelable("info", hostInfo);
      f.setArguments(args);
    }
    return f;
  }
  
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
    
    LayoutInflater inflater = getActivity().getLayoutInflater();
    
    this.view = inflater.inflate(R.layout.smb_properties, null);
    TextView t = (TextView)this.view.findViewById(R.id.textTitle);
    if (getArguments() != null) {
      // Reading the entry back from the arguments here, not from a field, lets it survive
      // recreation of the fragment.
      this.hostInfo = ((SmbHostInfo)getArguments().getParcelable("info"));
    }
    if (this.hostInfo == null) {
      t.setText(R.string.add_network_share);
    } else {
      t.setText(R.string.edit_network_share);
    }
    
    b.setView(this.view)
      .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          com.androidquery.AQuery wrapper = new com.androidquery.AQuery(SmbPropertiesDialog.this.view);
          if (SmbPropertiesDialog.this.hostInfo == null) {
            SmbPropertiesDialog.this.hostInfo = new SmbHostInfo();
          }
          // Overwrites every field of the entry, so a field left empty becomes an empty string.
          SmbPropertiesDialog.this.hostInfo.host = wrapper.id(R.id.editHost).getText().toString();
          SmbPropertiesDialog.this.hostInfo.user = wrapper.id(R.id.editUserName).getText().toString();
          SmbPropertiesDialog.this.hostInfo.password = wrapper.id(R.id.editPassword).getText().toString();
          SmbPropertiesDialog.this.hostInfo.displayName = wrapper.id(R.id.editName).getText().toString();
          SmbPropertiesDialog.this.hostInfo.domain = wrapper.id(R.id.editDomain).getText().toString();
          SmbPropertiesDialog.this.hostInfo.path = wrapper.id(R.id.editPath).getText().toString();
          // A non-empty path gets a trailing slash, so "movies" is stored as "movies/"; an empty
          // path stays empty. The target fragment is then cast to the listener, which throws
          // ClassCastException if it does not implement it.
          if ((!SmbPropertiesDialog.this.hostInfo.path.isEmpty()) && (!SmbPropertiesDialog.this.hostInfo.path.endsWith("/"))) {
            SmbPropertiesDialog.this.hostInfo.path += "/";
          }
          ((SmbPropertiesDialog.OnHostInfoSavedListener)SmbPropertiesDialog.this.getTargetFragment()).onHostInfoSaved(SmbPropertiesDialog.this.hostInfo);
        }
      });
    // Prefills the same view that the OK handler reads, so unchanged fields are saved as they
    // were.
    if (this.hostInfo != null) {
      com.androidquery.AQuery wrapper = new com.androidquery.AQuery(this.view);
      
      wrapper.id(R.id.editHost).text(this.hostInfo.host);
      wrapper.id(R.id.editUserName).text(this.hostInfo.user);
      wrapper.id(R.id.editPassword).text(this.hostInfo.password);
      wrapper.id(R.id.editName).text(this.hostInfo.displayName);
      wrapper.id(R.id.editDomain).text(this.hostInfo.domain);
      wrapper.id(R.id.editPath).text(this.hostInfo.path);
    }
    return b.create();
  }
  
  public static abstract interface OnHostInfoSavedListener
  {
    public abstract void onHostInfoSaved(SmbHostInfo paramSmbHostInfo);
  }
}
