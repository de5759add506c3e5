/*
 * Holds the icon, label, component and task id of one app entry on the taskbar.
 */
package pelvazo.window7.taskbar;

import android.content.ComponentName;
import android.graphics.drawable.Drawable;

public class TaskBarApp
{
	Drawable app_icon;
	String app_name;
	ComponentName component_name;
	int task_id;
	
	public TaskBarApp(Drawable app_icon, String app_name, ComponentName component_name, int task_id)
	{
		this.app_icon = app_icon;
		this.app_name = app_name;
		this.component_name = component_name;
		this.task_id = task_id;
	}

	/**
	 * Two entries match when component and task id both match; icon and name are ignored.
	 */
	public boolean equals(TaskBarApp tba)
	{
		return component_name.equals(tba.component_name) && task_id == tba.task_id;
	}
}
