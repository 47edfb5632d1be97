package hex.bit;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Colour dialog: red, green and blue sliders 0-255 over a swatch; the confirm button hands the
 * opaque colour to the listener and closes.
 */
public class ColorChooser extends Dialog{
	public interface OnColorChangedListener{
		void colorChanged(int color);
	}
	private OnColorChangedListener listener;
	private SeekBar[] skb=new SeekBar[3];
	private TextView swatch;
	
	public ColorChooser(Context context,String title,OnColorChangedListener listener){
		super(context);
		this.listener=listener;
		setTitle(title);
		LinearLayout lnl=new LinearLayout(context);
		lnl.setOrientation(LinearLayout.VERTICAL);
		lnl.setPadding(24,24,24,24);
		swatch=new TextView(context);
		swatch.setMinHeight(120);
		swatch.setGravity(Gravity.CENTER);
		lnl.addView(swatch);
		for(int i=0;i<3;i++){
			skb[i]=new SeekBar(context);
			skb[i].setMax(255);
			skb[i].setOnSeekBarChangeListener(new ColorSeekListener());
			lnl.addView(skb[i]);
		}
		TextView ok=new TextView(context);
		ok.setText("确认");
		ok.setGravity(Gravity.CENTER);
		ok.setPadding(24,24,24,24);
		ok.setBackgroundResource(R.drawable.bg_click_x_alphagreen);
		ok.setOnClickListener(new ConfirmListener());
		lnl.addView(ok);
		setContentView(lnl);
		showColor();
	}
	private int getColor(){
		return 0xff000000|(skb[0].getProgress()<<16)|(skb[1].getProgress()<<8)|skb[2].getProgress();
	}
	private void showColor(){
		int color=getColor();
		swatch.setBackgroundColor(color);
		swatch.setText("#"+Integer.toHexString(color));
		// light colours get dark text, as StrActivity does for its labels
		swatch.setTextColor(skb[0].getProgress()+skb[1].getProgress()+skb[2].getProgress()>381?0xff000000:0xffffffff);
	}
	class ColorSeekListener implements SeekBar.OnSeekBarChangeListener{
		@Override
		public void onProgressChanged(SeekBar seekBar,int progress,boolean fromUser){
			showColor();}
		@Override
		public void onStartTrackingTouch(SeekBar p1){
		}
		@Override
		public void onStopTrackingTouch(SeekBar p1){
		}}
	class ConfirmListener implements View.OnClickListener{
		@Override
		public void onClick(View v){
			listener.colorChanged(getColor());
			dismiss();}}
}
