package hex.bit;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DrawActivity extends Activity{
	private TextView txt,txtinfo,txtscale,txtgo,txtsenior,txtshow,txtcopy,txtsend,txtmsg,txtlua,txtclose;
	//flat facing 0-3, then upright facing 0-3, in the order of luas
	private TextView[] txtface=new TextView[8];
	private int[] luas={R.raw.lua_xz0,R.raw.lua_xz1,R.raw.lua_xz2,R.raw.lua_xz3,R.raw.lua_y0,R.raw.lua_y1,R.raw.lua_y2,R.raw.lua_y3};
	//x, y, z offset, then red, green, blue of the blank colour
	private EditText[] edt=new EditText[6];
	private ImageView img;
	private SeekBar skb;
	private LinearLayout lnl;
	private int scale=100,face=4,blank;
	private boolean ising=false,isshow=false;
	private String path,sall,savepath;
	private Bitmap src,bit;
	private int[] ixcolors,ixids,off=new int[3];
	private SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMddHHmmss");
	private Handler hdl=new Handler();
	private Runnable rnb=new GenerateRunnable();
	@Override
	protected void onCreate(Bundle savedInstanceState){
		ADRTLogCatReader.onContext(this,"com.aide.ui1");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.draw);
		StrictMode.VmPolicy.Builder builder=new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder.build());
		if(check(this)==0){
			txt=findViewById(R.id.drawTextView1);
			txtinfo=findViewById(R.id.drawTextView2);
			img=findViewById(R.id.drawImageView1);
			txtscale=findViewById(R.id.drawTextView3);
			skb=findViewById(R.id.drawSeekBar1);
			int[] faceIds={R.id.drawTextView4,R.id.drawTextView5,R.id.drawTextView6,R.id.drawTextView7,R.id.drawTextView11,R.id.drawTextView12,R.id.drawTextView13,R.id.drawTextView14};
			for(int n=0;n<8;n++){
				txtface[n]=findViewById(faceIds[n]);
				txtface[n].setOnClickListener(new FaceListener(n));}
			txtgo=findViewById(R.id.drawTextView8);
			txtsenior=findViewById(R.id.drawTextView19);
			txtshow=findViewById(R.id.drawTextView9);
			txtcopy=findViewById(R.id.drawTextView15);
			txtsend=findViewById(R.id.drawTextView16);
			int[] edtIds={R.id.drawEditText1,R.id.drawEditText2,R.id.drawEditText3,R.id.drawEditText4,R.id.drawEditText5,R.id.drawEditText6};
			for(int n=0;n<6;n++){
				edt[n]=findViewById(edtIds[n]);
				edt[n].setEnabled(false);}
			txtmsg=findViewById(R.id.drawTextView10);
			lnl=findViewById(R.id.drawLinearLayout1);
			txtlua=findViewById(R.id.drawTextView17);
			txtclose=findViewById(R.id.drawTextView18);
			ixcolors=Main.rawToIntx(this,R.raw.lt_rgb,16);
			ixids=Main.rawToIntx(this,R.raw.lt_id,10);
			txtmsg.setText(Main.rawToString(this,R.raw.msg_draw));
			txtface[face].setEnabled(false);
			// Progress is the scale minus one, so the scale runs from 1% to 200%.
			skb.setProgress(scale-1);
			updateInfo();
			img.setOnClickListener(new OpenImageListener());
			skb.setOnSeekBarChangeListener(new ScaleSeekListener());
			txtgo.setOnClickListener(new GenerateListener());
			txtsenior.setOnClickListener(new SeniorListener());
			txtshow.setOnClickListener(new ShowLuaListener());
			txtcopy.setOnClickListener(new CopyLuaListener());
			txtsend.setOnClickListener(new ShareLuaListener());
			txtclose.setOnTouchListener(new HideLuaTouchListener());
			new Handler().postDelayed(new EnableEditRunnable(),200);
		}
	}
	/**
	 * Builds the script: A holds runs of equal palette index as count_index+ (base 36), B the
	 * packed block of each palette index from 0, w,h the picture size; the chosen template follows
	 * with the offset filled in.
	 */
	private void getlua(){
		int w=bit.getWidth(),h=bit.getHeight();
		int[] pix=new int[w*h];
		bit.getPixels(pix,0,w,0,0,w,h);
		for(int n=0;n<pix.length;n++){
			pix[n]=getIndex(pix[n]);}
		StringBuffer a=new StringBuffer();
		for(int n=0;n<pix.length;){
			int i=1;
			while(n+i<pix.length&&pix[n+i]==pix[n]){
				i++;}
			a.append(Integer.toString(i,36)).append("_").append(Integer.toString(pix[n],36)).append("+");
			n+=i;}
		StringBuffer b=new StringBuffer();
		for(int n=0;n<ixids.length;n++){
			b.append(n==0?"":",").append(ixids[n]);}
		String ss=Main.rawToString(this,luas[face]);
		for(int n=0;n<3;n++){
			ss=ss.replace("【"+n+"】",""+off[n]);}
		sall="local A=\""+a+"\"\nlocal B={"+b+"}\nlocal w,h="+w+","+h+"\n"+ss;
		Main.saveStringinFile(sall,savepath);
	}
	//0 for a clear or blank pixel, else the nearest palette entry from 1 up (squared RGB distance)
	private int getIndex(int color){
		if(color>>>24==0||(color|0xff000000)==blank){
			return 0;}
		int best=0,min=Integer.MAX_VALUE;
		for(int n=1;n<ixcolors.length;n++){
			int dr=((color>>16)&0xff)-((ixcolors[n]>>16)&0xff);
			int dg=((color>>8)&0xff)-((ixcolors[n]>>8)&0xff);
			int db=(color&0xff)-(ixcolors[n]&0xff);
			int d=dr*dr+dg*dg+db*db;
			if(d<min){
				min=d;
				best=n;}}
		return best;
	}
	//the preview: the picture scaled, each side at least 1 px
	private void get(){
		if(src==null){
			bit=null;
		}else{
			int w=(int) Math.ceil(src.getWidth()*scale/100d);
			int h=(int) Math.ceil(src.getHeight()*scale/100d);
			bit=Bitmap.createScaledBitmap(src,w<1?1:w,h<1?1:h,true);}
		img.setImageBitmap(bit);
		updateInfo();
	}
	private void updateInfo(){
		String s=path==null?"点击图片选择图片":path;
		if(bit!=null){
			s=s+"\n方块尺寸："+bit.getWidth()+" × "+bit.getHeight();}
		txtinfo.setText(s);
		txtscale.setText("缩放比例："+scale+"%");
	}
	private void showMessage(String msg){
		txt.setText(msg);
	}
	private void playClickSound(boolean b){
		if(b){
			MenuActivity.clickBtn(5);
		}else{
			MenuActivity.clickBtn(1);}
	}
	private int check(Context ctx){
		return 0;
	}
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data){
		super.onActivityResult(requestCode,resultCode,data);
		if(resultCode==Activity.RESULT_OK&&requestCode==1){
			path=data.getStringExtra("path");
			src=BitmapFactory.decodeFile(path);
			// A good pick clears an earlier failure: the status shows its start text again.
			showMessage(src==null?"图片读取失败，请选择图片文件":"选择图片，生成像素画");
			get();}}
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event){
		// Back closes the script panel first, and is swallowed while a generation is running.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			if(isshow){
				txtlua.setText("");
				lnl.setVisibility(LinearLayout.GONE);
				isshow=false;
				return true;
			}else if(ising){
				return true;}
			}
		return super.onKeyDown(keyCode,event);}
	class OpenImageListener implements View.OnClickListener{
		@Override
		public void onClick(View v){
			if(ising){
				playClickSound(false);
			}else{
				playClickSound(true);
				Intent it=new Intent(DrawActivity.this,FileChooserActivity.class);
				it.putExtra("path",path);
				startActivityForResult(it,1);}}}
	class ScaleSeekListener implements SeekBar.OnSeekBarChangeListener{
		@Override
		public void onProgressChanged(SeekBar seekBar,int progress,boolean fromUser){
			scale=progress+1;
			get();}
		@Override
		public void onStartTrackingTouch(SeekBar p1){
		}
		@Override
		public void onStopTrackingTouch(SeekBar p1){
		}}
	class FaceListener implements View.OnClickListener{
		private int n;
		FaceListener(int n){
			this.n=n;}
		@Override
		public void onClick(View v){
			if(ising){
				playClickSound(false);
			}else{
				playClickSound(true);
				// The chosen facing shows disabled.
				txtface[face].setEnabled(true);
				face=n;
				txtface[face].setEnabled(false);}}}
	class SeniorListener implements View.OnClickListener{
		@Override
		public void onClick(View v){
			playClickSound(true);
			int vis=edt[0].getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE;
			for(EditText e:edt){
				e.setVisibility(vis);}}}
	class GenerateListener implements View.OnClickListener{
		@Override
		public void onClick(View v){
			if(check(DrawActivity.this)==0){
				if(ising||bit==null){
					playClickSound(false);
				}else if(bit.getWidth()>512||bit.getHeight()>512){
					showMessage("图片宽高不可超过512，请调整后重试");
					playClickSound(false);
				}else{
					try{
						for(int n=0;n<3;n++){
							off[n]=Integer.parseInt(edt[n].getText().toString().trim());}
					}catch(NumberFormatException e){
						showMessage("偏移请填写整数");
						playClickSound(false);
						return;}
					// An empty or unreadable colour means no blank colour; 0 matches no opaque pixel.
					try{
						blank=0xff000000|(Integer.parseInt(edt[3].getText().toString().trim())<<16)|(Integer.parseInt(edt[4].getText().toString().trim())<<8)|Integer.parseInt(edt[5].getText().toString().trim());
					}catch(NumberFormatException e){
						blank=0;}
					playClickSound(true);
					ising=true;
					Main.hideInputMethod(DrawActivity.this);
					savepath=getApplicationContext().getExternalFilesDir("").getPath()+"/luaDraw"+sdf.format(new Date())+".txt";
					showMessage("正在解析图片");
					txtgo.setText("正在生成…");
					// Posted so the looper can draw the new label before the work runs.
					hdl.postDelayed(rnb,1);}}}}
	class GenerateRunnable implements Runnable{
		@Override
		public void run(){
			getlua();
			ising=false;
			txtgo.setText("生成");
			showMessage("已生成，保存至"+savepath);}}
	class ShowLuaListener implements View.OnClickListener{
		@Override
		public void onClick(View v){
			if(sall==null||sall.length()<1||ising){
				playClickSound(false);
			}else{
				playClickSound(true);
				Main.hideInputMethod(DrawActivity.this);
				lnl.setVisibility(LinearLayout.VISIBLE);
				txtlua.setText(sall);
				isshow=true;}}}
	class CopyLuaListener implements View.OnClickListener{
		@Override
		public void onClick(View v){
			if(sall==null||sall.length()<1||ising){
				playClickSound(false);
			}else{
				playClickSound(true);
				ClipboardManager cb=(ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				cb.setText(sall);
				showMessage("已复制");}}}
	class ShareLuaListener implements View.OnClickListener{
		@Override
		public void onClick(View v){
			if(ising||savepath==null||!new File(savepath).isFile()){
				playClickSound(false);
			}else{
				playClickSound(true);
				Intent shareIntent=new Intent(Intent.ACTION_SEND);
				shareIntent.putExtra(Intent.EXTRA_STREAM,Uri.fromFile(new File(savepath)));
				shareIntent.setType("*/*");
				startActivity(Intent.createChooser(shareIntent,"分享到："));}}}
	class HideLuaTouchListener implements View.OnTouchListener{
		@Override
		public boolean onTouch(View p1,MotionEvent p2){
			playClickSound(true);
			txtlua.setText("");
			lnl.setVisibility(LinearLayout.GONE);
			isshow=false;
			return true;}}
	class EnableEditRunnable implements Runnable{
		@Override
		public void run(){
			for(EditText e:edt){
				e.setEnabled(true);}}}
}
