/*
 * Wraps the views that show one ACB: an icon plus time, capacity, voltage and current texts. The
 * constructor takes all five views, and every method sets the text, color or visibility of one of
 * them right away, so calls must come from the UI thread that owns the views. The public fields
 * and constants hold values that callers keep next to the views.
 */
package wifi2.v2.bastion8acb;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ACB {
	private ImageView mACB_icon;
	private TextView mTime; 
	private TextView mIp;  
	private TextView mUp; 
	private TextView mCap; 
	
	private LinearLayout Lay;
	
	String voltageUnit= "V";
	String currentUnit= "A";
	
	public final static int ACB_GOOD=	2;
	public final static int ACB_BAD=	1;
	/**
	 * ACB_INFINITE and NONACB share the value 0, so a stored 0 cannot tell them apart.
	 */
	public final static int ACB_INFINITE=	0;
	public final static int NONACB=	0;
	public final static int CHARGE_1_MODE = 1;
	public final static int DISCHARGE_MODE = 2;
	public final static int CHARGE_2_MODE = 3;
	public final static int END_MODE = 4;
	

	
    public int stateACB;
    public float U;//voltage
    public float I;// current
	/**
	 * Static, so one count is shared by every ACB instance.
	 */
	public static int n=0;
	public final static int NUMBERACBCELL= 0;
	public int CapResults;
	public int AllTime;
	public int result_acb;

	
	public ACB(ImageView pic_acb, TextView time,TextView cap,TextView  Up, TextView Ip)
	{
		mACB_icon = pic_acb;
		mTime=time;
		mCap=cap;
		mUp=Up;
		mIp =Ip;
	}

	public void setTimeText(String time) {	
		mTime.setText(time);		
	}
	public void setIpText(String amp) {		
			// Adds a space and the unit, so "1.5" shows as "1.5 A"; setUpText does the same with
			// "V".
			mIp.setText(amp+" " + currentUnit);		
	}
	public void setUpText(String umax) {	
		mUp.setText(umax+" " + voltageUnit);		
	}


	//обновление пики ACB
	public void setACBicon(int pic) {		
		mACB_icon.setImageResource(pic);		
	}
	//время
	public void setTimeOFF() {		
			// INVISIBLE hides the view but keeps its space in the layout, so neighbouring views do
			// not shift; the same holds for every OFF method here.
			mTime.setVisibility(View.INVISIBLE);	
	}	
	public void setTimeON() {		
		mTime.setVisibility(View.VISIBLE);	
	}
	public void setUpOFF() {		
		mUp.setVisibility(View.INVISIBLE);	
	}
	public void setUpON() {		
		mUp.setVisibility(View.VISIBLE);	
	}
	
	public void setIpOFF() {		
		mIp.setVisibility(View.INVISIBLE);	
	}
	public void setIpON() {		
		mIp.setVisibility(View.VISIBLE);	
	}
	public void setCapON(String capac, String color) {	
		mCap.setVisibility(View.VISIBLE);	
		mCap.setText(capac);	
		// Color.parseColor accepts forms like "#RRGGBB" or a color name and throws
		// IllegalArgumentException on any other string, after the view is already visible with the
		// new text.
		mCap.setTextColor(Color.parseColor(color));
	}
	
	public void setCapOFF() {		
		mCap.setVisibility(View.INVISIBLE);	
	}
	
	public void setCapON2() {	
		mCap.setVisibility(View.VISIBLE);	
	}
	
	public void setCapOFF2() {		
		mCap.setVisibility(View.INVISIBLE);	
	}
	
	public boolean isCapVisible() {
        return mCap.getVisibility() == View.VISIBLE;
        }
	
	
	public void setAcbOFF() {		
		mACB_icon.setVisibility(View.INVISIBLE);	
	}
	public void setAcbON() {		
		mACB_icon.setVisibility(View.VISIBLE);	
	}
}
