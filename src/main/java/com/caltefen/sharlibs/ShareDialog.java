/*
 * Shows the sharing-mode picker dialog and reports the chosen mode as an int through
 * ShareDialogListener. newInstance packs the layout flags, the current mode and optional
 * hash/shared strings into the fragment arguments. onCreate copies them into fields and then
 * builds SharingModeListAdapter, whose rows depend on those flags. A row click maps the row to a
 * mode, updates the shared m_sharingMode, calls the listener and dismisses the dialog. Row 2 can
 * also open the selected-friends dialog.
 */
package com.caltefen.sharlibs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

public class ShareDialog extends DialogFragment {

/**
 * Mode codes 0 to 3 match row positions in the five-row layout, and 4 is the direct-link mode; in
 * the four-row layout without friends-plus, the direct link sits at row 3 but still reports 4.
 */
public static final int SHARING_MODE_SELECTED_NOT_SHARING = 0;
public static final int SHARING_MODE_SELECTED_FRIENDS_ALL = 1;
public static final int SHARING_MODE_SELECTED_FRIENDS     = 2;
public static final int SHARING_MODE_SELECTED_FRIENDS_PLUS = 3;
public static final int SHARING_DIRECT_LINK = 4;

public enum ShareMode {NOT, FALL, SEL, PLUS, DIRECT};

    /**
     * Argument keys are written by newInstance and read by onCreate; the current-mode key
     * "sf_currshar" is a literal in both places and must be changed in both.
     */
    private static final String SF_HASH = "sf_hash";
    private static final String SF_NEEDPLUS = "sf_needplus";
    private static final String SF_NEED_SELECTED = "sf_need_sel";
    private static final String SF_NEED_DL = "sf_needDL";
    private static final String SF_SHARED = "sf_shared";
    private static final String SF_PUBLIC = "sf_public";
    // Context
    private Context context;
    // Sharing mode list adapter
     private SharingModeListAdapter m_sharAdapter;
    // Param passed
    private String hash;
    private String shared;
    /**
     * Shared by the adapter, which draws the check mark, and the click listener, which updates and
     * reports it; onCreate overwrites this default with the value from the arguments.
     */
    private int m_sharingMode = SHARING_MODE_SELECTED_FRIENDS_ALL;
    
    public interface ShareDialogListener {
        void onShareDialogComplete(int sharingMode);
    }
    /**
     * Copied from the arguments in onCreate; the adapter constructor, getCount, getView and the
     * click listener all branch on these flags, so they must not change once the adapter exists.
     */
    boolean isneedpublic;
    boolean isneeddl, isneedfp, isneedselected;
    
    public void setShareDialogListener(ShareDialogListener listener) {
    	m_shareDialogListener = listener;
    }
    
    public void setSelectedFriendsDialog(SelectedFriendsDialogFragment d) {
    	m_dialogSel = d;
    }
    
    /**
     * Must be set before row 2 is clicked in a non-public layout, because the listener calls
     * isAdded and show on it without a null check.
     */
    protected SelectedFriendsDialogFragment m_dialogSel;
    
    ShareDialogListener m_shareDialogListener;

    /**
     * If varargs are passed, h[0] becomes the hash and h[1] the shared value, so at least two
     * strings are needed. With no varargs, neither key is stored.
     */
    public static ShareDialog newInstance(boolean needSelected, boolean needFPlus, boolean needDirectLink,  boolean needPublic, int currShareMode, String... h) {
         ShareDialog f = new ShareDialog();

         Bundle b = new Bundle();
         if (h.length > 0) {
         	b.putString(SF_HASH, h[0]);
         	b.putString(SF_SHARED, h[1]);
         }
         b.putBoolean(SF_NEED_SELECTED, needSelected);
         b.putBoolean(SF_NEEDPLUS, needFPlus);
         b.putBoolean(SF_NEED_DL, needDirectLink);
         b.putBoolean(SF_PUBLIC, needPublic);
         b.putInt("sf_currshar", currShareMode);
         f.setArguments(b);

         return f;
     }

    @Override
 public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);

         // Both keys must be present; otherwise hash and shared stay null.
         if (getArguments().containsKey(SF_HASH) && getArguments().containsKey(SF_SHARED)) {
         	hash = getArguments().getString(SF_HASH);
         	shared = getArguments().getString(SF_SHARED);
         }
         isneeddl = getArguments().getBoolean(SF_NEED_DL);
         isneedfp = getArguments().getBoolean(SF_NEEDPLUS);
         isneedselected = getArguments().getBoolean(SF_NEED_SELECTED);
         isneedpublic = getArguments().getBoolean(SF_PUBLIC);
         m_sharingMode = getArguments().getInt("sf_currshar");
         // The adapter is built last because its constructor reads the four flags and
         // getResources, which needs the fragment to be attached.
         context = getActivity();
         m_sharAdapter = new SharingModeListAdapter();
Log.d("DEBUG", "SHARE "+String.valueOf(isneedpublic) + " "+m_sharingMode);
       }

    /**
     * Keeps three parallel lists indexed by row position: icon resource ids, titles and remarks
     * from string arrays. getView reads all three at the same position.
     */
    class SharingModeListAdapter extends BaseAdapter {
        List<Integer> icons;
        List<String> titles;
        List<String> rems;
        public SharingModeListAdapter() {
        	// Row sets: the public layout has 3 rows; selected with both extras has 5; with only
        	// direct link or only friends-plus, 4; with neither, 3; without selected, 2. For
        	// example, selected plus direct link gives only-me, all-friends, selected and share.
        	if (isneedpublic) {
        		icons = Arrays.asList(R.drawable.sharing_only_me,
            			R.drawable.sharing_all_friends, R.drawable.ic_public);
        		titles = Arrays.asList(getResources().getStringArray(R.array.sharing_modes_n6));
        		rems = Arrays.asList(getResources().getStringArray(R.array.sharing_modes_rem_n6));
        	} else {
        		if (isneedselected) {
        			if (isneeddl && isneedfp) {
                		icons = Arrays.asList(R.drawable.sharing_only_me,
                    			R.drawable.sharing_all_friends, R.drawable.sharing_selected, R.drawable.sharing_friendsplus, android.R.drawable.ic_menu_share
                    			);
                		titles = Arrays.asList(getResources().getStringArray(R.array.sharing_modes_n2));
                		rems = Arrays.asList(getResources().getStringArray(R.array.sharing_modes_rem_n2));
                	} else if (isneeddl && !isneedfp) {
                		icons = Arrays.asList(R.drawable.sharing_only_me,
                    			R.drawable.sharing_all_friends, R.drawable.sharing_selected, android.R.drawable.ic_menu_share
                    			);
                		titles = Arrays.asList(getResources().getStringArray(R.array.sharing_modes_n4));
                		rems = Arrays.asList(getResources().getStringArray(R.array.sharing_modes_rem_n4));
                	} else if (!isneeddl && isneedfp) {
                		icons = Arrays.asList(R.drawable.sharing_only_me,
                    			R.drawable.sharing_all_friends, R.drawable.sharing_selected, R.drawable.sharing_friendsplus);
                		titles = Arrays.asList(getResources().getStringArray(R.array.sharing_modes_n1));
                		rems = Arrays.asList(getResources().getStringArray(R.array.sharing_modes_rem_n1));
                	} else {
                		icons = Arrays.asList(R.drawable.sharing_only_me,
                    			R.drawable.sharing_all_friends, R.drawable.sharing_selected);
                		titles = Arrays.asList(getResources().getStringArray(R.array.sharing_modes_n3));
                		rems = Arrays.asList(getResources().getStringArray(R.array.sharing_modes_rem_n3));
                	}
        		} else {
        			icons = Arrays.asList(R.drawable.sharing_only_me,
                			R.drawable.sharing_all_friends);
                	titles = Arrays.asList(getResources().getStringArray(R.array.sharing_modes_n5));
                	rems = Arrays.asList(getResources().getStringArray(R.array.sharing_modes_rem_n5));
        		}
        	
        	}
        }
        @Override
        public int getCount() {
        	// Mirrors the constructor's branches and starts from 3, which covers both the public
        	// layout and selected without extras. It must stay in step with the icon lists, or
        	// getView will ask a list for an index past its end.
        	int n = 3;
        	if (!isneedpublic) {
        		if (!isneedselected) {
        			n = 2;
        		} else {
        			if (isneeddl && isneedfp) {
                		n = 5;
                	} else if (isneeddl && ! isneedfp) {
                		n = 4;
                	} else if (!isneeddl && isneedfp) {
                		n = 4;
                	}
        		}
        	}
            return n;
        }

        public Object getItem(int position) {
            return titles.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View v, ViewGroup parent) {
            View view = v;
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getApplicationContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.other_file_prop_item, null);
            }
            ImageView imgV = (ImageView) view.findViewById(R.id.lst_shr_mode_item_pic);
            ImageView flagV = (ImageView) view.findViewById(R.id.lst_chekingFlagImgV);
            TextView mode = (TextView) view.findViewById(R.id.lst_shr_mode_name);
            TextView remark = (TextView) view.findViewById(R.id.lst_shr_mode_rem);
            // The drawable is resolved again on every bind, including for recycled views.
            imgV.setImageDrawable(getResources().getDrawable(icons.get(position)));
            flagV.setSelected(false);
            mode.setText(titles.get(position));
            remark.setText(rems.get(position));
            flagV.setSelected(false);
            // Rows 0 to 2 are checked when their position equals the mode. In the direct-link-only
            // layout, row 3 is never checked because its mode is 4, not 3.
            if (position < 3) {
            	flagV.setSelected(m_sharingMode == position);
            } else {
            	if (isneeddl && isneedfp) {
            		flagV.setSelected(m_sharingMode == position);
            	} else if (isneeddl && !isneedfp) {
            		flagV.setSelected(false);
            	} else if (!isneeddl && isneedfp) {
            		flagV.setSelected(m_sharingMode == position);
            	} else {
            		flagV.setSelected(false);
            	}
            }
            return view;
        }
        
        /**
         * Changes the mode shared with the click listener and redraws the rows, so the check mark
         * moves.
         */
        public void setSelection(int position) {
        	m_sharingMode = position;
        	notifyDataSetChanged();
        }
        
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, 
                             Bundle savedInstanceState) {
        // The title is removed before any content is set, which the window requires for this call.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.share_dialog_layout, null);
        ListView dialogItems = (ListView) rl.findViewById(R.id.share_dialog_list_view);
        // Syncs the adapter with the mode restored from the arguments before the list first draws.
        m_sharAdapter.setSelection(m_sharingMode);
        dialogItems.setAdapter(m_sharAdapter);
        dialogItems.setBackgroundResource(R.drawable.file_sharing_mode_item_shape);
        dialogItems.setOnItemClickListener(m_itmClkListener);
        return rl;
    }

    /**
     * Each click ends with a dismiss, so the listener set through setShareDialogListener must
     * exist before the first click.
     */
    private AdapterView.OnItemClickListener m_itmClkListener = new AdapterView.OnItemClickListener() {

        public void onItemClick(AdapterView<?> parent, View view, int which_item, long id) {
            switch(which_item) {
            case 0: 
            // Rows 0 and 1 map directly to modes 0 and 1.
            case 1: m_sharingMode = which_item; 
            		m_sharAdapter.setSelection(m_sharingMode);
                    m_shareDialogListener.onShareDialogComplete(m_sharingMode);
                    break;
            // In the public layout, row 2 only reports mode 2. Otherwise this dialog closes and
            // the selected-friends dialog is removed if it is already added, then shown in the
            // same transaction, so it is never added twice under "select_diag".
            case 2: m_sharingMode = which_item; 
            		m_sharAdapter.setSelection(m_sharingMode);
            		if (!isneedpublic) {
	                   if (ShareDialog.this != null) { ShareDialog.this.dismiss(); }
	                   FragmentManager fm = getActivity().getSupportFragmentManager();
	                   FragmentTransaction ft = fm.beginTransaction();
	                   if (m_dialogSel.isAdded()) {
	                	   ft.remove(m_dialogSel);
	                   }
	                   m_dialogSel.show(ft, "select_diag");
            		}
                   m_shareDialogListener.onShareDialogComplete(m_sharingMode);
                   break;
            // Without the friends-plus item the direct link sits one row earlier than its mode
            case 3: if (isneeddl && !isneedfp) {
            		m_sharingMode = which_item + 1; 
            		m_sharAdapter.setSelection(m_sharingMode);
            	} else m_sharingMode = which_item;
            		m_shareDialogListener.onShareDialogComplete(m_sharingMode);
            		break;
            // Only the direct-link layouts assign a mode here; in any other layout, m_sharingMode
            // keeps its earlier value and that value is reported again.
            case 4: if (isneeddl && !isneedfp) {
                		m_sharingMode = which_item + 1;   
            		} else if (isneeddl && isneedfp) {
                		m_sharingMode = which_item;  	
            		}
                		m_sharAdapter.setSelection(m_sharingMode);
                		m_shareDialogListener.onShareDialogComplete(m_sharingMode);
                		break;
            default:
                		break;
            }
            // Runs after every click, including the default branch; after row 2, dismiss has
            // already been called once.
            ShareDialog.this.dismiss();
        }
    };
    
}
