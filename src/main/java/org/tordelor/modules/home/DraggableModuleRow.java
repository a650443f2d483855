/*
 * A settings row that shows one module's icon, its title and a visibility checkbox, inflated from
 * a layout into itself. The title is also kept in a field, so getModuleTitle returns exactly the
 * string that was set. Checkbox changes are forwarded to the ModuleSettingsListener; onMove is
 * declared for reordering, but nothing in this class calls it.
 */
package org.tordelor.modules.home;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.tordelor.Module;
import org.tordelor.R;

public class DraggableModuleRow extends RelativeLayout {

	private Module mModule;
	private CheckBox mModuleCheckBox;
	private ImageView mModuleIcon;
	private TextView  mModuleTitleTV;
	private String mModuleTitle;
	
	private ModuleSettingsListener mListener;
	
	/**
	 * Only this constructor stores a module; rows built from XML leave getModule returning null.
	 */
	public DraggableModuleRow(Context context,Module module,AttributeSet attrs) {
		super(context);
		
		mModule = module;
		
		initViews(context);
	}

	public DraggableModuleRow(Context context, AttributeSet attrs) {
		super(context,attrs);
		
		initViews(context);
	}
	
	private void initViews(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.module_home_draggable_module_row,this );
		
		mModuleCheckBox = (CheckBox)findViewById(R.id.settingsModuleCheckBox);
		mModuleIcon = (ImageView)findViewById(R.id.settingsModuleIcon);
		mModuleTitleTV = (TextView)findViewById(R.id.settingsModuleTitle);

	}
	
	public void setListener(ModuleSettingsListener listener)
	{
		mListener = listener;
		
		// The checkbox listener is attached only here. setModuleVisible calls made before
		// setListener change the box without notifying anyone, while later calls that change its
		// state do notify.
		mModuleCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mListener.onVisibilityToggled(isChecked);	
			}
		});
		
	}
	
	public ModuleSettingsListener getListener() {
		return mListener;
	}
	
	public Module getModule() {
		return mModule;
	}
	
	public void setModuleVisible(boolean moduleVisible)
	{
		mModuleCheckBox.setChecked(moduleVisible);
	}
	
	public void setModuleIconDrawable(Drawable moduleIconDrawable)
	{
		mModuleIcon.setImageDrawable(moduleIconDrawable);
	}
	
	public Drawable getModuleIconDrawable()
	{
		return mModuleIcon.getDrawable();
	}
	
	public void setModuleTitle(String moduleTitle) {
		mModuleTitle = moduleTitle;
		mModuleTitleTV.setText(moduleTitle);
	}
	
	public String getModuleTitle() {
	    return mModuleTitle;	
	}
	
	/**
	 * Reads the live checkbox state, so it reflects user taps as well as setModuleVisible calls.
	 */
	public boolean isModuleSelected() {
		return mModuleCheckBox.isChecked();
	}
	
	public interface ModuleSettingsListener
	{
		public void onVisibilityToggled(boolean newStatus);
		public void onMove(int from,int to);
	}
}
