/*
 * Renders typed text to a bitmap with a chosen font, size, scale and colours, previews it, and
 * turns it into a text script. Widget listeners change the shared fields (font path, size, scale,
 * colour or block choices) and call get() to redraw the preview. Generating runs on the main
 * thread through a posted runnable: getbim() redraws the text in black on white with the same
 * Paint, each pixel is classed as light or dark, the runs of equal classes are written to a data
 * file, and getlua() wraps them with block ids and the image size. The result can then be shown,
 * copied or shared as a file.
 */
package hex.bit;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class StrActivity extends Activity{
	private TextView txt1,txt2,txt3,txt4;
	private TextView txtmsg,txtgo,txtshow,txtcopy,txtsend,txt,txtlua,txtclose;
	private SeekBar skb,skb2;
	private ImageView img;
	private ListView list;
	private EditText edt;
	/**
	 * size is the text size in px and scale the output size in percent; both equal the seek bar
	 * progress plus one, so neither can be 0.
	 */
	private int size,scale;
	private boolean isblack=false;
	/**
	 * ising is true while a script is being generated, and most listeners refuse input then;
	 * isshow is true while the script panel lnl is visible.
	 */
	private boolean ising=false,isshow=false;
	private String ttfdir;
	private String[] nowFilelist;
	private ListAdapter adapter;
	private String ttfpath;
	private boolean isstrcolor=false;
	private boolean isbgcolor=false;
	/**
	 * str_id and bg_id index into ids and pick the block used for dark and light pixels when
	 * colour mode is off.
	 */
	private int str_id=1;
	private int str_co=0xff000000;
	private int bg_id=0;
	private int bg_co=0xffffffff;
	private String[] ids;
	/**
	 * chs holds the row ticked in an open block dialog and is copied into str_id or bg_id only on
	 * confirm. The two dialogs share it, so each one seeds it before showing.
	 */
	private int chs;
	private int strid;
	private	int strdata;
	private	int bgid;
	private	int bgdata;
	/**
	 * ixcolors and ixids are read as parallel arrays: the palette index found in ixcolors also
	 * selects the packed id in ixids.
	 */
	private int[] ixcolors;
	private int[] ixids;
	private SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMddHHmmss");
	private LinearLayout lnl;
	/**
	 * Scratch file that the run-length text is appended to during generation and then read back
	 * whole.
	 */
	private String datapath;
	private Handler hdl=new Handler();
	private Runnable rnb=new GenerateRunnable();
	/**
	 * count is the pixel position reached by the encoder, and 0 tells GenerateRunnable to start;
	 * iall is the total pixel count.
	 */
	private int count,iall;
	private String luadata,sall,savepath;
	private int[] pix;
	private Bitmap bit=null;
	private Paint p=new Paint();
	private Paint.FontMetrics fm;
	private Canvas c;
	private Typeface tp=null;
    @Override
    protected void onCreate(Bundle savedInstanceState){
		ADRTLogCatReader.onContext(this,"com.aide.ui1");
        super.onCreate(savedInstanceState);
		setContentView(R.layout.str);
		StrictMode.VmPolicy.Builder builder=new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder.build());
		
		if(check(this)==0){
			
			img=findViewById(R.id.img);
			list=findViewById(R.id.list);
			edt=findViewById(R.id.edt);
			skb2=findViewById(R.id.skb2);
			skb=findViewById(R.id.skb);
			txtmsg=findViewById(R.id.txtmsg);
			txt1=findViewById(R.id.txt1);
			txt2=findViewById(R.id.txt2);
			txt3=findViewById(R.id.txt3);
			txt4=findViewById(R.id.txt4);
			txtgo=findViewById(R.id.txtgo);
			txtshow=findViewById(R.id.txtshow);
			txtcopy=findViewById(R.id.txtcopy);
			txtsend=findViewById(R.id.txtsend);
			txt=findViewById(R.id.txt);
			txtlua=findViewById(R.id.txtlua);
			txtclose=findViewById(R.id.txtclose);
			lnl=findViewById(R.id.lnl);
			datapath=getApplicationContext().getExternalFilesDir("").getPath()+"/data";
			ixcolors=Main.rawToIntx(this,R.raw.zsi_rgb,16);
			ixids=Main.rawToIntx(this,R.raw.zsi_id,10);
			String strs=Main.rawToString(this,R.raw.ids_craft);
			// Only the text between the first and last ━ of the raw resource is kept, and each
			// line of it becomes one selectable block label.
			strs=strs.substring(strs.indexOf("━")+1,strs.lastIndexOf("━"));
			ids=Main.getmarkStringx(strs,"\n");
			txt2.setText(ids[str_id]);
			txt4.setText(ids[bg_id]);
			size=20;
			// Progress is set to value minus one to match the +1 mapping in the seek listeners. It
			// is set before those listeners are attached, so no redraw fires here.
			skb.setProgress(size-1);
			scale=100;
			skb2.setProgress(scale-1);
			updateInfo();
			img.setOnClickListener(new OpenFontListener());
			txt1.setOnClickListener(new StrColorModeListener());
			txt2.setOnClickListener(new StrIdClickListener());
			txt3.setOnClickListener(new BgColorModeListener());
			txt4.setOnClickListener(new BgIdClickListener());
			txtgo.setOnClickListener(new GenerateListener());
			txtshow.setOnClickListener(new ShowLuaListener());
			txtcopy.setOnClickListener(new CopyLuaListener());
			txtsend.setOnClickListener(new ShareLuaListener());
			edt.addTextChangedListener(new EditTextWatcher());
			img.setOnLongClickListener(new ToggleBgListener());
			list.setOnItemClickListener(new FileItemClickListener());
			skb.setOnSeekBarChangeListener(new SizeSeekListener());
			skb2.setOnSeekBarChangeListener(new ScaleSeekListener());
			txtclose.setOnTouchListener(new HideLuaTouchListener());
			edt.setEnabled(false);
			new Handler().postDelayed(new EnableEditRunnable(),200);
		}
	}
	/**
	 * Builds the script header: A holds the run string, B maps the dark class "+" to the text
	 * block {id,data} and the light class "_" to the background block, and w,h give the bitmap
	 * size; the raw template follows. The result is kept in sall and written to savepath.
	 */
	private void getlua(){
		String ss=Main.rawToString(this,R.raw.lua_str);
		sall="local A=\""+luadata+"\"\n"
		+"local B={[\"+\"]={"+strid+","+strdata+"},[\"_\"]={"+bgid+","+bgdata+"}}\n"
		+"local w,h="+bit.getWidth()+","+bit.getHeight()+"\n"+ss;
		Main.saveStringinFile(sall,savepath);
	}
	/**
	 * Pulls the red, green and blue bytes out of an ARGB int. A sum above 381 (out of 765) counts
	 * as light "_", anything else as dark "+": white gives 765 → "_", and black gives 0 → "+".
	 */
	private String gets(int color){
		int r=(color<<8)>>>24;
		int g=(color<<16)>>>24;
		int b=(color<<24)>>>24;
		return r+g+b>381?"_":"+";}
	/**
	 * Fills strid/strdata and bgid/bgdata. In colour mode the nearest palette entry's packed value
	 * is split, so 35014 gives id 14 and data 35. In block mode the label is parsed and data is 0.
	 */
	private void getIdData(){
		if(isstrcolor){
			int data=ixids[getNearth(str_co)];
			strid=data%1000;
			strdata=data/1000;
		}else{
			// The block id is the number before the first "-" in the shown label, so a label like
			// "5-…" yields 5.
			String s=txt2.getText().toString();
			int i=s.indexOf("-");
			strid=Integer.parseInt(s.substring(0,i));
			strdata=0;
		}
		if(isbgcolor){
			int data=ixids[getNearth(bg_co)];
			bgid=data%1000;
			bgdata=data/1000;
		}else{
			String s=txt4.getText().toString();
			int i=s.indexOf("-");
			bgid=Integer.parseInt(s.substring(0,i));
			bgdata=0;}}
	// index of the palette colour closest to the given colour (squared RGB distance)
	private int getNearth(int color){
		// A colour whose alpha byte is 0 maps straight to index 0. Otherwise index 0 is never
		// searched, and the loop starts at 1.
		if(color>>>24!=0){
			int rgb=color<<8;
			rgb=rgb>>>8;
			int best=0;
		    // The start value is above the largest possible squared distance (3·255² = 195075), so
		    // entry 1 always becomes the first best. With the strict < test, a tie keeps the lower
		    // index.
		    int min=0x1000000;
		    for(int n=1;n<ixcolors.length;n++){
				int entry=ixcolors[n];
				double dtc=
				Math.pow(((rgb<<8)>>>24)-((entry<<8)>>>24),2)
				+Math.pow(((rgb<<16)>>>24)-((entry<<16)>>>24),2)
				+Math.pow(((rgb<<24)>>>24)-((entry<<24)>>>24),2);
				if(dtc<min){
					min=(int) dtc;
					best=n;}}
			    return best;
	  	}else{
			return 0;}}
	/**
	 * Redraws the text for encoding, always black on a white canvas. Text size and typeface are
	 * not set here, so it depends on the Paint state left by the last get(); the size, scale and
	 * rounding then match the preview.
	 */
	private void getbim(){
		String ss=edt.getText().toString();
		ss="\n"+ss;
		ss=ss+"\n";
		ss=ss.replace("\n\n","\n \n");
		String[] s=Main.getmarkStringx(ss,"\n");
		p.setColor(0xff000000);
		int width=-1;
		for(int n=0;n<s.length;n++){
			int w=(int) Math.ceil(p.measureText(s[n]));
			if(width<w){
				width=w;}}
		fm=p.getFontMetrics();
		// Each line gets one full row of bottom-top pixels. fm.top is negative, so ascent is the
		// baseline offset inside a row: with top -21.1 and bottom 5.3 a row is 27 px, and line 2
		// has its baseline at 2*27+22 = 76.
		int lineHeight=(int) Math.ceil(fm.bottom-fm.top);
		int height=s.length*lineHeight;
		int ascent=(int) Math.ceil(Math.abs(fm.top));
		bit=Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);
		c=new Canvas(bit);
		c.drawColor(0xffffffff);
		for(int n=0;n<s.length;n++){
			c.drawText(s[n],0,n*lineHeight+ascent,p);}
		// Scaling rounds up and never goes below 1 px: a 137 px width at 50% gives ceil(68.5) =
		// 69.
		width=(int) Math.ceil(width*scale/100d);
		width=width<1?1:width;
		height=(int) Math.ceil(height*scale/100d);
		height=height<1?1:height;
		bit=Bitmap.createScaledBitmap(bit,width,height,true);
	}
	/**
	 * Redraws the preview from the editor text and the current settings. Empty text clears both
	 * the bitmap and the image instead, so GenerateListener later refuses to run.
	 */
	private void get(){
		String ss=edt.getText().toString();
		if(ss==null||ss.length()<1){
			bit=null;
			img.setImageBitmap(null);
			updateInfo();
		}else{
			ss="\n"+ss;
			ss=ss+"\n";
			ss=ss.replace("\n\n","\n \n");
			String[] s=Main.getmarkStringx(ss,"\n");
			p.setTextSize(size);
			if(isstrcolor){
				p.setColor(str_co);
			}else{
				p.setColor(0xff000000);}
			// A failed font load clears ttfpath so the info line shows the default font again. tp
			// keeps whatever typeface it held before.
			try{
				tp=Typeface.createFromFile(ttfpath);
			}catch(Exception e){
				ttfpath=null;
				updateInfo();}
			p.setTypeface(tp);
			int width=-1;
			for(int n=0;n<s.length;n++){
				int w=(int) Math.ceil(p.measureText(s[n]));
				if(width<w){
					width=w;}}
			fm=p.getFontMetrics();
			int lineHeight=(int) Math.ceil(fm.bottom-fm.top);
			int height=s.length*lineHeight;
			int ascent=(int) Math.ceil(Math.abs(fm.top));
			bit=Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);
			c=new Canvas(bit);
			// The text and background colours are used only in colour mode; block mode previews
			// black on white.
			if(isbgcolor){
				c.drawColor(bg_co);
			}else{
				c.drawColor(0xffffffff);
			}
			for(int n=0;n<s.length;n++){
				c.drawText(s[n],0,n*lineHeight+ascent,p);}
			width=(int) Math.ceil(width*scale/100d);
			width=width<1?1:width;
			height=(int) Math.ceil(height*scale/100d);
			height=height<1?1:height;
			bit=Bitmap.createScaledBitmap(bit,width,height,true);
			img.setImageBitmap(bit);
			updateInfo();}
		}
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data){
		super.onActivityResult(requestCode,resultCode,data);
		// Request code 1 is the font chooser started by OpenFontListener. The chosen file's folder
		// is listed so other fonts there can be picked with one tap.
		if(resultCode==Activity.RESULT_OK&&requestCode==1){
			ttfpath=data.getStringExtra("path");
			updateInfo();
			ttfdir=new File(ttfpath).getParent();
			relist(ttfdir);
			list.setVisibility(View.VISIBLE);
			get();}}
	/**
	 * Each name gets a marker: font files get two spaces plus a two-char symbol (4 chars), other
	 * files get one space plus a two-char symbol (3 chars). FileItemClickListener relies on these
	 * lengths to strip the prefix.
	 */
	private void relist(String path){
		nowFilelist=new File(path).list();
		for(int n=0;n<nowFilelist.length;n++){
			if(nowFilelist[n].endsWith(".ttf")||nowFilelist[n].endsWith(".TTF")){
				nowFilelist[n]="  \uD83D\uDCAE"+nowFilelist[n];
			}else{
				nowFilelist[n]=" \uD83D\uDDDE"+nowFilelist[n];}}
		// A space sorts below the symbol's first char, so entries starting with two spaces (fonts)
		// are listed before all other files.
		Arrays.sort(nowFilelist);
		adapter=new ArrayAdapter<String>(this,R.layout.item_filelist,nowFilelist);
		list.setAdapter(adapter);}
	private void showMessage(String msg){
		txt.setText(msg);
	}
	/**
	 * Shows the font path (or the default-font hint), the size and scale, and the bitmap size when
	 * a preview exists.
	 */
	private void updateInfo(){
		String s="";
		if(ttfpath==null||ttfpath.length()<=1){
			s=s+"字体：默认（点击图片选择字体）\n";
		}else{
			s=s+ttfpath+"\n";}
		s=s+"字体大小："+size+"px  缩放比例："+scale+"%";
		if(bit!=null){
			s=s+"\n图片尺寸："+bit.getWidth()+" × "+bit.getHeight();}
		txtmsg.setText(s);}
	/**
	 * Back first closes the script panel, and it is swallowed while generation runs. Only
	 * otherwise does it reach the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event){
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
	/**
	 * true plays the sound used for accepted actions, and false the one used for refused ones.
	 */
	private void playClickSound(boolean b){
		if(b){
			MenuActivity.clickBtn(5);
		}else{
			MenuActivity.clickBtn(1);}
	}
	private int check(Context ctx){
		return 0;
	}class OpenFontListener implements View.OnClickListener{
		@Override
		public void onClick(View v){
			if(check(StrActivity.this)==0){
				if(ising){
					playClickSound(false);
				}else{
					playClickSound(true);
					Intent it=new Intent(StrActivity.this,FileChooserActivity.class);
					it.putExtra("path",ttfpath);
					startActivityForResult(it,1);}}}}
	class StrColorModeListener implements View.OnClickListener{
		@Override
		public void onClick(View v){
			if(ising){
				playClickSound(false);
			}else{
				playClickSound(true);
				// The labels are updated for the mode being entered, then the flag flips and the
				// preview is redrawn with or without the colours.
				if(isstrcolor){
					txt1.setText("方块");
					txt2.setTextColor(0xff000000);
					txt2.setText(ids[str_id]);
					txt2.setBackgroundDrawable(getDrawable(R.drawable.bg_click_x_alphawhite));
				}else{
					txt1.setText("颜色");
					txt2.setBackgroundColor(str_co);
					txt2.setText("#"+Integer.toHexString(str_co));
					// Uses the same brightness sum as gets(), so the hex label is black on light
					// colours and white on dark ones.
					if(((str_co<<8)>>>24)+((str_co<<16)>>>24)+((str_co<<24)>>>24)>381){
						txt2.setTextColor(0xff000000);
					}else{
						txt2.setTextColor(0xffffffff);}}
				isstrcolor=!isstrcolor;
				get();}}}
	class StrIdClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v){
			if(ising){
				playClickSound(false);
			}else{
				playClickSound(true);
				if(isstrcolor){
					new ColorChooser(StrActivity.this,"选择字符颜色",new StrColorPickedListener()).show();
				}else{
					chs=str_id;
					AlertDialog.Builder b=new AlertDialog.Builder(StrActivity.this);
					b.setTitle("选择字符方块");
					b.setSingleChoiceItems(ids,str_id,new StrChoiceListener());
					b.setPositiveButton("确认",new StrConfirmListener());
					b.setNegativeButton("取消",null);
					b.setCancelable(true);
					b.show();}}}
		class StrColorPickedListener implements ColorChooser.OnColorChangedListener{
			@Override
			public void colorChanged(int color){
				str_co=color;
				txt2.setBackgroundColor(str_co);
				txt2.setText("#"+Integer.toHexString(str_co));
				if(((str_co<<8)>>>24)+((str_co<<16)>>>24)+((str_co<<24)>>>24)>381){
					txt2.setTextColor(0xff000000);
				}else{
					txt2.setTextColor(0xffffffff);}
				get();}}
		class StrChoiceListener implements DialogInterface.OnClickListener{
			@Override
			public void onClick(DialogInterface d,int w){
				chs=w;}}
		/**
		 * No redraw is needed after confirming, since the block choice does not change the
		 * preview, only the ids written by getIdData().
		 */
		class StrConfirmListener implements DialogInterface.OnClickListener{
			@Override
			public void onClick(DialogInterface d,int w){
				str_id=chs;
				txt2.setText(ids[str_id]);}}}
	class BgColorModeListener implements View.OnClickListener{
		@Override
		public void onClick(View v){
			if(ising){
				playClickSound(false);
			}else{
				playClickSound(true);
				if(isbgcolor){
					txt3.setText("方块");
					txt4.setTextColor(0xff000000);
					txt4.setText(ids[bg_id]);
					txt4.setBackgroundDrawable(getDrawable(R.drawable.bg_click_x_alphawhite));
				}else{
					txt3.setText("颜色");
					txt4.setBackgroundColor(bg_co);
					txt4.setText("#"+Integer.toHexString(bg_co));
					if(((bg_co<<8)>>>24)+((bg_co<<16)>>>24)+((bg_co<<24)>>>24)>381){
						txt4.setTextColor(0xff000000);
					}else{
						txt4.setTextColor(0xffffffff);}}
				isbgcolor=!isbgcolor;
				get();}}}
	class BgIdClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v){
			if(ising){
				playClickSound(false);
			}else{
				playClickSound(true);
				if(isbgcolor){
					new ColorChooser(StrActivity.this,"选择背景颜色",new BgColorPickedListener()).show();
				}else{
					chs=bg_id;
					AlertDialog.Builder b=new AlertDialog.Builder(StrActivity.this);
					b.setTitle("选择背景方块");
					b.setSingleChoiceItems(ids,bg_id,new BgChoiceListener());
					b.setPositiveButton("确认",new BgConfirmListener());
					b.setNegativeButton("取消",null);
					b.setCancelable(true);
					b.show();}}}
		class BgColorPickedListener implements ColorChooser.OnColorChangedListener{
			@Override
			public void colorChanged(int color){
				bg_co=color;
				txt4.setBackgroundColor(bg_co);
				txt4.setText("#"+Integer.toHexString(bg_co));
				if(((bg_co<<8)>>>24)+((bg_co<<16)>>>24)+((bg_co<<24)>>>24)>381){
					txt4.setTextColor(0xff000000);
				}else{
					txt4.setTextColor(0xffffffff);}
				get();}}
		class BgChoiceListener implements DialogInterface.OnClickListener{
			@Override
			public void onClick(DialogInterface d,int w){
				chs=w;}}
		class BgConfirmListener implements DialogInterface.OnClickListener{
			@Override
			public void onClick(DialogInterface d,int w){
				bg_id=chs;
				txt4.setText(ids[bg_id]);}}}
	class GenerateListener implements View.OnClickListener{
		@Override
		public void onClick(View v){
			if(check(StrActivity.this)==0){
				if(ising||bit==null){
					playClickSound(false);
				}else if(bit.getWidth()>512||bit.getHeight()>512){
					showMessage("图片宽高不可超过512，请调整后重试");
					playClickSound(false);
				}else{
					playClickSound(true);
					edt.setEnabled(false);
					skb.setEnabled(false);
					skb2.setEnabled(false);
					ising=true;
					Main.hideInputMethod(StrActivity.this);
					// Output name is luaStr plus the current time as yyyyMMddHHmmss, with .txt, in
					// the app's external files folder.
					savepath=getApplicationContext().getExternalFilesDir("").getPath()+"/luaStr"+sdf.format(new Date());
					savepath=savepath+".txt";
					// The data file is deleted first because the encoder only appends to it.
					// Otherwise old runs would end up before the new ones.
					new File(datapath).delete();
					showMessage("正在解析图片");
					txtgo.setText("正在生成…");
					count=0;
					// The work is posted instead of run inline, so the status texts set above can
					// be drawn before encoding blocks the main thread.
					hdl.postDelayed(rnb,1);}}}}
	class GenerateRunnable implements Runnable{
		@Override
		public void run(){
			// The work runs only when count is 0. After it, count equals iall, so a second run of
			// this runnable does nothing.
			if(count==0){
				getbim();
				pix=new int[bit.getWidth()*bit.getHeight()];
				bit.getPixels(pix,0,bit.getWidth(),0,0,bit.getWidth(),bit.getHeight());
				getIdData();
				iall=bit.getWidth()*bit.getHeight();
				// run-length encode the light/dark pixel sequence
				while(count<iall){
					// Pixels are read row by row, and a run can cross row ends. Classes + + _ _ _
					// + give runs 2, 3, 1 and the text "2+3+1+".
					int i=1;
					while(count+i<iall){
						if(gets(pix[count+i]).equals(gets(pix[count]))){
							i++;
						}else{
							break;}}
					// Run lengths are written in base 36 followed by "+", so a run of 40 is
					// written as "14+".
					Main.addStringToPath(datapath,Integer.toString(i,36)+"+");
					count+=i;}
				luadata=Main.FiletoString(new File(datapath));
				getlua();
				ising=false;
				txtgo.setText("生成");
				edt.setEnabled(true);
				skb.setEnabled(true);
				skb2.setEnabled(true);
				showMessage("已生成，点击复制");
				return;}}}
	class ShowLuaListener implements View.OnClickListener{
		@Override
		public void onClick(View v){
			if(sall==null||sall.length()<1||ising){
				playClickSound(false);
			}else{
				playClickSound(true);
				Main.hideInputMethod(StrActivity.this);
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
			// Sharing needs a finished, existing output file; a missing or directory path is
			// refused.
			if(ising||savepath==null||savepath.length()<1||!new File(savepath).exists()||new File(savepath).isDirectory()){
				playClickSound(false);
			}else{
				try{
					playClickSound(true);
					Intent shareIntent=new Intent();
					shareIntent.setAction(Intent.ACTION_SEND);
					Uri uri=Uri.fromFile(new File(savepath));
					shareIntent.putExtra(Intent.EXTRA_STREAM,uri);
					shareIntent.setType("*/*");//“*/*”表示所有类型
					startActivity(Intent.createChooser(shareIntent,"分享到："));
				}catch(Exception e){
					playClickSound(false);
					showMessage(e.toString());}}}}
	/**
	 * Every edit redraws the preview at once.
	 */
	class EditTextWatcher implements TextWatcher{
		@Override
		public void onTextChanged(CharSequence s,int start,int before,int count){
			get();}
		@Override
		public void beforeTextChanged(CharSequence s,int start,int count,int after){
		}
		@Override
		public void afterTextChanged(Editable s){
		}}
	/**
	 * Long press only swaps the preview's backdrop drawable, which helps to see the image on a
	 * light or a dark background.
	 */
	class ToggleBgListener implements View.OnLongClickListener{
		@Override
		public boolean onLongClick(View v){
			playClickSound(true);
			if(isblack){
				img.setBackground(getDrawable(R.drawable.bg_click_x_alphawhite));
			}else{
				img.setBackground(getDrawable(R.drawable.bg_click_x_alphablack));}
			isblack=!isblack;
			return true;}}
	class FileItemClickListener implements AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> parent,View view,int position,long id){
			if(ising){
				playClickSound(false);
			}else{
				playClickSound(true);
				// Strips the 4-char font prefix or the 3-char prefix added in relist() to rebuild
				// the full file path.
				if(nowFilelist[position].startsWith("  ")){
					ttfpath=ttfdir+"/"+nowFilelist[position].substring(4);
				}else{
					ttfpath=ttfdir+"/"+nowFilelist[position].substring(3);}
				updateInfo();
				get();}}}	
	class SizeSeekListener implements SeekBar.OnSeekBarChangeListener{
		@Override
		public void onProgressChanged(SeekBar seekBar,int progress,boolean fromUser){
			// Maps progress 0.. to text sizes 1.., then refreshes the info line and the preview.
			size=progress+1;
			updateInfo();
			get();}
		@Override
		public void onStartTrackingTouch(SeekBar p1){
		}
		@Override
		public void onStopTrackingTouch(SeekBar p1){
		}}
	class ScaleSeekListener implements SeekBar.OnSeekBarChangeListener{
		@Override
		public void onProgressChanged(SeekBar seekBar,int progress,boolean fromUser){
			scale=progress+1;
			updateInfo();
			get();}
		@Override
		public void onStartTrackingTouch(SeekBar p1){
		}
		@Override
		public void onStopTrackingTouch(SeekBar p1){
		}}
	/**
	 * Any touch on the close view hides and empties the script panel and consumes the event.
	 */
	class HideLuaTouchListener implements View.OnTouchListener{
		@Override
		public boolean onTouch(View p1,MotionEvent p2){
			playClickSound(true);
			txtlua.setText("");
			lnl.setVisibility(LinearLayout.GONE);
			isshow=false;
			return true;}}
	/**
	 * Posted 200 ms after onCreate to enable the editor, which onCreate disables.
	 */
	class EnableEditRunnable implements Runnable{
		@Override
		public void run(){
			edt.setEnabled(true);}}}
