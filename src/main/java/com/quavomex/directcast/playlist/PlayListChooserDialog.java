/*
 * Dialog that lists the saved play lists from the database and lets the user pick one or ask for a
 * new one. Each choice goes to the target fragment through PlayListChooserListener, which it must
 * implement, and then closes the dialog. Two separate list views are used: one for the existing
 * lists and a one-row list holding the "new play list" entry.
 */
package com.quavomex.directcast.playlist;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.quavomex.directcast.database.DatabaseHelper;
import com.quavomex.directcast.litex.R;
import com.quavomex.directcast.util.Utils;

public class PlayListChooserDialog
  extends DialogFragment
{
  ArrayAdapter<PlayListItem> adapter;
  ListView listView;
  View view;
  
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
    
    LayoutInflater inflater = getActivity().getLayoutInflater();
    
    this.view = inflater.inflate(R.layout.dlg_play_lists, null);
    this.listView = ((ListView)this.view.findViewById(R.id.list));
    // The lists are loaded once, when the dialog is created; each row shows PlayListItem.toString,
    // which is the list's name.
    this.adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_expandable_list_item_1, DatabaseHelper.getInstance(getActivity()).getPlayLists());
    this.listView.setAdapter(this.adapter);
    
    // The only button, labeled cancel, has an empty handler, so pressing it just closes the
    // dialog.
    b.setView(this.view).setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which) {}
    });
    ListView newList = (ListView)this.view.findViewById(R.id.new_play_list);
    newList.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
        // No more than 3 play lists: with 3 or more already shown, a toast appears and the dialog
        // stays open; with 2, the request goes ahead.
        if (PlayListChooserDialog.this.adapter.getCount() >= 3) {
          Utils.showShortToastRes(PlayListChooserDialog.this.getActivity(), R.string.play_list_limit);
        } else {
          ((PlayListChooserDialog.PlayListChooserListener)PlayListChooserDialog.this.getTargetFragment()).onNewPlayListRequested();
          PlayListChooserDialog.this.dismiss();
        }
      }
    });
    // A one-item adapter whose only row is the "new play list" label.
    newList.setAdapter(new ArrayAdapter(getActivity(), R.layout.simple_right_align_list_item, new String[] { getString(R.string.new_play_list) }));
    // Passes the chosen list's name, not its id, to the listener.
    this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ((PlayListChooserDialog.PlayListChooserListener)PlayListChooserDialog.this.getTargetFragment()).onPlayListChosen(((PlayListItem)PlayListChooserDialog.this.adapter.getItem(position)).name);
        PlayListChooserDialog.this.dismiss();
      }
    });
    return b.create();
  }
  
  static abstract interface PlayListChooserListener
  {
    public abstract void onPlayListChosen(String paramString);
    
    public abstract void onNewPlayListRequested();
  }
}
