package com.facebook.share.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for the Facebook SDK's like button: a plain button with the word "Like" (darker while
 * pressed), placed in its row by the row's padding. A tap starts Facebook's like dialog for result,
 * its intent carrying the object's id ("object_id") and type ("object_type") and the like dialog's
 * action ("action").
 */
public class LikeView extends FrameLayout
{
	public static final String ACTION_LIKE_DIALOG = "com.facebook.platform.action.request.LIKE_DIALOG";
	private static final int REQUEST_CODE = 0xface + 3;

	/**
	 * The SDK's enums also have BUTTON and BOX_COUNT styles, CENTER and RIGHT alignment, and more
	 * object types.
	 */
	public enum Style { STANDARD }

	public enum HorizontalAlignment { LEFT }

	public enum ObjectType { PAGE }

	private final TextView m_Button;
	private String m_ObjectId;
	private ObjectType m_ObjectType;

	public LikeView(final Context context)
	{
		super(context);
		StateListDrawable background = new StateListDrawable();
		background.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(0xFF29487D));
		background.addState(new int[0], new ColorDrawable(0xFF4267B2));
		m_Button = new TextView(context);
		m_Button.setText("Like");
		m_Button.setTextColor(Color.WHITE);
		m_Button.setPadding(16, 8, 16, 8);
		m_Button.setBackground(background);
		m_Button.setOnClickListener(view -> {
			Intent intent = new Intent(ACTION_LIKE_DIALOG)
					.putExtra("action", ACTION_LIKE_DIALOG)
					.putExtra("object_id", m_ObjectId)
					.putExtra("object_type", m_ObjectType.name());
			((Activity) context).startActivityForResult(intent, REQUEST_CODE);
		});
		addView(m_Button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	/** The stand-in draws the one style. */
	public void setLikeViewStyle(Style style)
	{
	}

	/**
	 * The argument is not read, and the button is always set to the left.
	 */
	public void setHorizontalAlignment(HorizontalAlignment alignment)
	{
		((LayoutParams) m_Button.getLayoutParams()).gravity = Gravity.LEFT;
		m_Button.requestLayout();
	}

	public void setObjectIdAndType(String objectId, ObjectType objectType)
	{
		m_ObjectId = objectId;
		m_ObjectType = objectType;
	}
}
