/*
 * Loads a .vox voxel file, draws its layers as a stacked isometric preview, and turns the voxels
 * into a run-length coded Lua script. get reads the file and posts VoxelParseTask, which reads the
 * SIZE, XYZI and RGBA chunks into per-layer grids and draws one layer per handler tick. getlua
 * then posts LuaEncodeTask, which matches each file colour to the nearest entry of the caller's
 * colour list, gives shorter codes to more frequent colours, encodes the model tile by tile into
 * the data file, and finally fills in the raw template. Both tasks share the static step and count
 * fields and the grids, so getlua needs a finished parse and the two must not run at once. Each
 * step re-posts itself with a 1 ms delay so status messages can show between steps.
 */
package hex.bit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;

import java.io.File;
import java.util.Arrays;

public class Voxel {
	/**
	 * Codes are taken from these characters in order, one per distinct colour; the prefixes extend
	 * them to two characters once the set runs out, so at most three times its length colours can
	 * be coded.
	 */
	private static String alphabet = "23456789CDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz{|}~[]^_`:;<=>?@ !#$%&()*+,-./";
	private static String[] prefixes = {"", "0", "1"};
	
	private static Context context;
	private static int[] colors;//可选颜色（rgb），第0个代表空白，不参与匹配
	private static int[] ids; //每种颜色对应的方块ID
	
	private static String path;
	
	/**
	 * bigBitmap is made in get and used as the canvas for every layer, so the layers stack into
	 * one image.
	 */
	private static Bitmap drawBitmap, bigBitmap;
	private static int step;
	private static int size, cellWidth;//方块尺寸和边长

	private static String[] colorCodes;
	
	private static Runnable luaTask = new LuaEncodeTask();		
	
	private static byte[] fileBytes, chunkData, paletteRgb;
	private static int sizeX, sizeY, sizeZ, areaSize;
	/**
	 * Indexed [z][flat], where flat = (sizeX-1-x)*sizeY + (sizeY-1-y) for a file voxel at x,y,z;
	 * pixelColors holds opaque ARGB, indexGrid the file colour index or -9 when empty, colorGrid
	 * the matched index into colors.
	 */
	private static int[][] pixelColors, colorGrid, indexGrid;
	private static byte[] sizeChunkTag = {'S', 'I', 'Z', 'E'};
	private static byte[] xyziChunkTag = {'X', 'Y', 'Z', 'I'};
	private static byte[] rgbaChunkTag = {'R', 'G', 'B', 'A'};
	/**
	 * Each entry is count*1000 + colour index, so one sort orders colours by use and value%1000
	 * recovers the index; colors therefore needs fewer than 1000 entries.
	 */
	private static long[] ordArr;
	private static int count, allColorCount, allArea, voxelIndex;
	private static String save, zipMarker = "A", newlineMarker = "B", luaids, luadata;
	private static int[] nearestPalette;
	
	/**
	 * Created without a Looper argument, so the tasks run on the thread that initialises this
	 * class.
	 */
	private static Handler handler = new Handler();
	private static Runnable parseTask = new VoxelParseTask();
	
	public static void get(String fpath){
		path=fpath;
		// Sized from canvasWidth before draw trims that field to fit the model.
		bigBitmap = Bitmap.createBitmap(canvasWidth, canvasWidth, Bitmap.Config.ARGB_8888);
		startLoading();//启动解析体素
	}//给出路径，启动读取，显示状态
	
	/**
	 * Must follow a completed parse, because the task reads paletteRgb, indexGrid, colorGrid and
	 * the sizes set there.
	 */
	public static void getlua(Context c, int[] colors0, int[] ids0, int areaSize0){
		context  = c;
		areaSize = areaSize0;
		colors = colors0;
		ids = ids0;
		VoxelActivity.showMessage("正在对应颜色……");//显示状态
		step=0;handler.postDelayed(luaTask, 1);
	}//启动封装

	/**
	 * The template's 【0】 becomes the tile edge, 【1】 iall[1] and 【2】 the sum of iall[1] and
	 * iall[2]; the data, the code-to-ID table and the dimensions are prepended as Lua locals.
	 */
	private static void getlua2(String ids, String data, int areaSize){
		String s = Main.rawToString(context, R.raw.lua_xyz);//字符串s,原始文本
		s = s.replace("【0】", areaSize+"");//【0】-->areaSize
		s = s.replace("【1】", VoxelActivity.iall[1]+"");
		s = s.replace("【2】", VoxelActivity.iall[1]+VoxelActivity.iall[2]+"");
		VoxelActivity.sall = "local A=\"" + data + "\"\n"
				+"local B={" + ids + "}\n"
				+"local dx,dy,dz=" + sizeX + "," + sizeY + "," + sizeZ + "\n" + s;//封装并整合完毕
		Main.saveStringinFile(VoxelActivity.sall, VoxelActivity.savepath);
	}
	
	private static int getAllArea(){
		// Tiles covering the XY plane, e.g. sizeX=10, sizeY=7, areaSize=4 gives 3*2=6.
		return (int)(Math.ceil(sizeX*1.0/areaSize) * Math.ceil(sizeY*1.0/areaSize));
	}
	/**
	 * Tiles are walked row by row along Y in a serpentine: even rows run up X and odd rows down X,
	 * so the narrow last-X tile sits at row position x-1 on even rows and 0 on odd rows, and the
	 * last row is only last_y deep. With sizes 10×7×2 and areaSize 4, n=0..5 give 32, 32, 16, 12,
	 * 24, 24, which sum to 140 = 10*7*2.
	 */
	private static int getThisAreaNum(int n){
		int x = (int)Math.ceil(sizeX*1.0/areaSize); int y = (int)Math.ceil(sizeY*1.0/areaSize);
		int nx = n/x; int ny = n%x;
		int last_x = sizeX%areaSize==0?areaSize:sizeX%areaSize;
		int last_y = sizeY%areaSize==0?areaSize:sizeY%areaSize;
		return x*y-n>x ?
		   ((nx%2==0&&ny==x-1)||(nx%2==1&&ny==0) ? last_x*areaSize*sizeZ : areaSize*areaSize*sizeZ)
		  : (n==x*y-(nx%2==0?1:x) ? last_x*last_y*sizeZ : areaSize*last_y*sizeZ);
	}//获取第n个区域内的体素数量
	/**
	 * Inverts the encode order: z varies fastest, then y within the tile, then x, then the tiles
	 * in the serpentine of getThisAreaNum. With sizes 10×7×2 and areaSize 4, n=65 is in row 0,
	 * tile 2, giving {8,0,1}; n=80 starts row 1, which begins at the highest-X tile, giving
	 * {8,4,0}.
	 */
	private static int[] getXYZ(int n){
		int a = n%sizeZ; n=n/sizeZ;
		int b = n/(areaSize*sizeX); n=n%(areaSize*sizeX);
		// Depth of this tile row: the remainder of sizeY on the last row when areaSize does not
		// divide it evenly.
		int aa = (int)Math.ceil(sizeY*1.0/areaSize)-1==b && sizeY%areaSize !=0 ?
				sizeY%areaSize : areaSize;
		int c,d,e;
		if(b%2==0){
			c = n/(aa*areaSize); n=n%(aa*areaSize);
			d = n/aa; e = n%aa;
		}else{
			// On odd rows the first tile walked is the partial one, par wide, so its voxels are
			// taken off before dividing by full tiles, and the column is then mirrored.
			int par = sizeX%areaSize==0?areaSize:sizeX%areaSize;
			c = n<par*aa?0:(n-par*aa)/(aa*areaSize)+1;
			c = (int)Math.ceil(sizeX*1.0/areaSize)-c-1;
			n = n<par*aa? n : (n-par*aa)%(aa*areaSize); 
			d = n/aa; e = n%aa;
		}
		return new int[]{areaSize*c+d, areaSize*b+e, a};
	}//获取体素对应的方块坐标xyz，体素信息n
	
	private static int getNearth(int c){
		//int c:argb,0为透明(不计入)
		if(c>>>24==0) return 0;
		c = c<<8>>>8;//去除透明度
		// min starts above the largest squared distance 3*255*255, so the first candidate always
		// replaces it; ties keep the lower index, and index 0 (blank) is only returned for an
		// opaque colour if colors has no other entry.
		int k=0, min=0xffffff+1;
		for(int i=1; i<colors.length; i++){
			int t = (int)(Math.pow((c<<8>>>24)-(colors[i]<<8>>>24), 2)
					+Math.pow((c<<16>>>24)-(colors[i]<<16>>>24), 2)
					+Math.pow((c<<24>>>24)-(colors[i]<<24>>>24), 2));
			if(t<min){min=t; k=i;}
		}
		return k;
	}//获取得到在colors中最接近的颜色
	
	/**
	 * Little-endian read with i as the index of the highest byte; the shift pairs make the lower
	 * three bytes unsigned. Bytes 16,0,0,0 at i-3..i give 16.
	 */
	private static int bytesToInt(byte[] b, int i){
		return (b[i]<<24)+(b[i-1]<<24>>>8)+(b[i-2]<<24>>>16)+(b[i-3]<<24>>>24);
	}//整型解析;第i~i-3共4个字节二进制组成int,倒序
	
	private static void startLoading(){
		if (path!=null && path.length()>0){
			File file = new File(path);
			if(file.exists()){
			   fileBytes = Main.Filetobytex(file);
				// Only the first two magic bytes are checked.
				if(fileBytes.length>4 && fileBytes[0]=='V' && fileBytes[1]=='O'){//文件是否为体素
				   VoxelActivity.showMessage("正在解析……");
			       step = 0;
			       handler.postDelayed(parseTask, 1);//解析体素
			       return;
				  }
			}
		}
		VoxelActivity.ising= false;
		VoxelActivity.showMessage("文件读取失败，请选择vox文件");
	}//启动解析体素
	
	private static Bitmap draw(int indexZ){
		drawBitmap = bigBitmap;
		Paint paint = new Paint();
		Canvas canvas = new Canvas(drawBitmap);
		// The largest dimension sets cellWidth so the model fills about two thirds of the width,
		// and canvasWidth is then trimmed to a multiple of it.
		size=sizeX>sizeY?sizeX:sizeY; size=size>sizeZ?size:sizeZ; cellWidth=canvasWidth/3*2/size;
		canvasWidth=cellWidth*size/2*3;
		int midx = cellWidth*size, midy = cellWidth*size, px, py;//绘图
		Path path = new Path();
		paint.setStrokeWidth(1);
		// A higher layer shifts each cube up one cell, and all layers draw into the same bitmap,
		// so upper layers cover lower ones.
		for(int y=0; y<sizeY; y++)for(int x=0; x<sizeX; x++){
			if(pixelColors[indexZ][x*sizeY+y]==0) continue;//判断颜色
			// Stepping along x moves a whole cell left; stepping along y moves half a cell right
			// and half a cell down.
			px = midx-x*cellWidth+y*cellWidth/2;
			py = midy+y*cellWidth/2-indexZ*cellWidth;
			//顶部
			paint.setColor(pixelColors[indexZ][x*sizeY+y]);
			paint.setStyle(Paint.Style.FILL);
			path.reset();
			path.moveTo(px-cellWidth/2-0, py-cellWidth/2+0);
			path.rLineTo(cellWidth, 0);
			path.rLineTo(0, cellWidth);
			path.rLineTo(-cellWidth, 0);
			path.close();
			canvas.drawPath(path, paint);
			//左边
			paint.setColor(reColor(pixelColors[indexZ][x*sizeY+y], 10, true));
			path.reset();
			path.moveTo(px-cellWidth, py-cellWidth-0);
			path.rLineTo(cellWidth/2, cellWidth/2-0);
			path.rLineTo(0, cellWidth);
			path.rLineTo(-cellWidth/2, -cellWidth/2+0);
			path.close();
			canvas.drawPath(path, paint);
			//右边
			paint.setColor(reColor(pixelColors[indexZ][x*sizeY+y], 10, false));
			path.reset();
			path.moveTo(px-cellWidth, py-cellWidth-0);
			path.rLineTo(cellWidth/2, cellWidth/2-0);
			path.rLineTo(cellWidth, 0);
			path.rLineTo(-cellWidth/2, -cellWidth/2+0);
			path.close();
			canvas.drawPath(path, paint);
		}
		bigBitmap = drawBitmap;
		VoxelActivity.img.setImageBitmap(drawBitmap);
		return drawBitmap;
	}//绘制体素第indexZ层
	
	private static int reColor(int argb, int n, boolean isDark){
		// Each channel is clamped to 0..255 and alpha is forced opaque, e.g. red 5 darkened by 10
		// becomes 0.
		int r=argb<<8>>>24, g=argb<<16>>>24, b=argb<<24>>>24;//着色
		if(isDark){
			r-=n; if(r<0) r=0;
			g-=n; if(g<0) g=0;
			b-=n; if(b<0) b=0;
		}else{
			r+=n; if(r>255) r=255;
			g+=n; if(g>255) g=255;
			b+=n; if(b>255) b=255;
		}
		return 0xff000000+(r<<16)+(g<<8)+b;
	}//argb变色(argb,loose,isColorDark)
	
	static private int canvasWidth=3000;
	static class VoxelParseTask implements Runnable{
		public void run(){
			if(step==0){//准备
				// Chunk fields are read at fixed offsets from the tag: 4-byte content size, 4-byte
				// child size, then content.
				int sizeIndex = Main.btxIndexOf(fileBytes, sizeChunkTag, 0, 4);
				int xyziIndex = Main.btxIndexOf(fileBytes, xyziChunkTag, 0, 4);
				// SIZE content starts 12 bytes after the tag, so +15 is the high byte of x.
				sizeX = bytesToInt(fileBytes, sizeIndex+15);
				sizeY = bytesToInt(fileBytes, sizeIndex+15+4);
				sizeZ = bytesToInt(fileBytes, sizeIndex+15+8);
				// Content size minus the 4-byte voxel count is the length of the x, y, z, colour
				// records, which begin 16 bytes after the tag.
				int sizeXyzi = bytesToInt(fileBytes, xyziIndex+7)-4;
				try{
				     chunkData = Main.subbtx(fileBytes, xyziIndex+16, xyziIndex+16+sizeXyzi-1);//data.xyzi
				   }catch(Exception e){
					   VoxelActivity.ising= false;
						VoxelActivity.showMessage("文件读取失败，请选择vox文件");
						handler.removeCallbacks(parseTask);return;
				   }
				// Fewer than four bytes means not even one voxel record.
				if(chunkData==null||chunkData.length<=3){
					VoxelActivity.ising= false;
					VoxelActivity.showMessage("文件读取失败，请选择vox文件");
					handler.removeCallbacks(parseTask);return;
				}
				int rgbaIndex = Main.btxIndexOf(fileBytes, rgbaChunkTag, xyziIndex+sizeXyzi+15, 1);
				int sizeRgba = bytesToInt(fileBytes, rgbaIndex+7);
				try{
				      // Starts at the child-size field, 4 bytes before the colours, so entry i*4
				      // lines up with colour index i, which the format counts from 1.
				      paletteRgb = Main.subbtx(fileBytes, rgbaIndex+8, rgbaIndex+4+8-1+sizeRgba);//用于参照颜色
				    }catch(Exception e){
				    	VoxelActivity.ising= false;
						VoxelActivity.showMessage("文件读取失败，请选择vox文件");
						handler.removeCallbacks(parseTask);return;
				    }
				if(paletteRgb==null||paletteRgb.length<=3){
					VoxelActivity.ising= false;
					VoxelActivity.showMessage("文件读取失败，请选择vox文件");
					handler.removeCallbacks(parseTask);return;
				}
				
				step++;
				count=0;pixelColors = new int[sizeZ][sizeX*sizeY];
				colorGrid = new int[sizeZ][sizeX*sizeY];
				indexGrid = new int[sizeZ][sizeX*sizeY];
				// -9 marks cells with no voxel, which the encoder turns into colour 0.
				for(int j=0; j<sizeZ; j++)for(int i=0; i<sizeX*sizeY; i++){
					indexGrid[j][i]=-9;
				}//初始值为-9
				handler.postDelayed(parseTask, 1);
			}else if(step==1){//获取方块坐标与颜色
				// Each record is four unsigned bytes x, y, z, colour index; with a 10×7 plane,
				// x=0, y=0 lands at flat index 69.
				for(int i=0; i<chunkData.length/4; i++)
					{
						pixelColors  [chunkData[i*4+2]<<24>>>24]
						[sizeX*sizeY-(chunkData[i*4]<<24>>>24)*sizeY-(chunkData[i*4+1]<<24>>>24)-1]
						=0xff000000+(paletteRgb[(chunkData[i*4+3]<<24>>>24)*4]<<24>>>8)+(paletteRgb[(chunkData[i*4+3]<<24>>>24)*4+1]<<24>>>16)+(paletteRgb[(chunkData[i*4+3]<<24>>>24)*4+2]<<24>>>24);
						indexGrid  [chunkData[i*4+2]<<24>>>24]
						[sizeX*sizeY-(chunkData[i*4]<<24>>>24)*sizeY-(chunkData[i*4+1]<<24>>>24)-1]
						=chunkData[i*4+3]<<24>>>24;
					}//初始赋值
				cellWidth=canvasWidth/(sizeX>sizeY?sizeX:sizeY);size=canvasWidth/cellWidth;
				
				step++;handler.postDelayed(parseTask, 1);
			}else if(step==2){
				// One layer per tick keeps the UI responsive and advances the progress message.
				if(count<sizeZ){
					draw(count);count++;
					VoxelActivity.showMessage("绘制："+count+"/"+sizeZ);
					handler.postDelayed(parseTask, 1);
				}else{
					step++;handler.postDelayed(parseTask, 1);
				}
			}else{
				VoxelActivity.hasdata= true;
				VoxelActivity.ising = false;
				VoxelActivity.showMessage("点击生成");
				VoxelActivity.txtpath.append("\n体素尺寸:"+sizeX+"×"+sizeY+"×"+sizeZ+"  方块总数:"+chunkData.length/4);
			    handler.removeCallbacks(parseTask);
			}
		}
	}
	
	static class LuaEncodeTask implements Runnable{
		public void run(){
				if(step==0){//准备（对应颜色）
				// One nearest match per palette entry, so each voxel later needs only a lookup.
				nearestPalette=new int[paletteRgb.length/4];
				for(int i=0;i<nearestPalette.length;i++)
				{
					nearestPalette[i]=getNearth(0xff000000+(paletteRgb[i*4]<<24>>>8)+(paletteRgb[i*4+1]<<24>>>16)+(paletteRgb[i*4+2]<<24>>>24));
				}//颜色最近似
				ordArr = new long[colors.length]; for(int i=0; i<ordArr.length; i++) ordArr[i]=i;//处理颜色（计数×1000+编号）
					allColorCount=0;
					for(int i=0; i<sizeZ; i++){
						for(int j=0; j<sizeX*sizeY; j++){
							// The file's colour indices stay in indexGrid, so a later run maps them again.
							if(indexGrid[i][j]==-9) colorGrid[i][j]=0;
							else colorGrid[i][j]=nearestPalette[indexGrid[i][j]];
							// Empty cells count under colour 0 too, so they also get a code when
							// present.
							ordArr[colorGrid[i][j]]+=1000;
							if(ordArr[colorGrid[i][j]]/1000 == 1) allColorCount++;
						}
					}//计入计数表 统计出现了几种颜色 allColorCount
                // The ascending sort puts the most used colours last, and reading from the end
                // gives them the one-character codes first; equal counts go to the higher index
                // first.
                Arrays.sort(ordArr);//按颜色使用频率排序
                char[] ch= alphabet.toCharArray(); colorCodes = new String[colors.length]; luaids="";
					for(int i=0; i<allColorCount; i++){
						// The i-th most used colour gets prefix i/len followed by character i%len.
						colorCodes[(int)(ordArr[ordArr.length-1-i]%1000)] = prefixes[i/ch.length]+ch[i%ch.length];
						luaids+="[\""+prefixes[i/ch.length]+ch[i%ch.length]+"\"]="+ids[(int)(ordArr[ordArr.length-1-i]%1000)]+"," ;
					}//根据频率计算颜色码,并存入colorCode[通过k号颜色位置] 为字符串，需加"
					step++; count=0;voxelIndex=0;allArea=getAllArea();//准备
					VoxelActivity.showMessage("正在生成……");
					handler.postDelayed(this, 1);
				}else if(step==1){//跑表
					if(count<allArea){
						// limitIndex ends this tile, so a run never crosses a tile boundary.
						int limitIndex=voxelIndex+getThisAreaNum(count); save=""; int[]v1, v2=null;
						try{while(voxelIndex<limitIndex){
							v1 = getXYZ(voxelIndex); int equalNum=1;
							if(voxelIndex+equalNum<limitIndex) v2 = getXYZ(voxelIndex+equalNum);
							// Extends the run while the next voxel in walk order has the same
							// matched colour.
							while(voxelIndex+equalNum<limitIndex && colorGrid[v1[2]][v1[0]*sizeY + v1[1]]==colorGrid[v2[2]][v2[0]*sizeY + v2[1]] ){
								equalNum++; if(voxelIndex+equalNum<limitIndex) v2 = getXYZ(voxelIndex+equalNum);
							}
							     // A run is packed as zipMarker, base-36 length, zipMarker, code
							     // only when that is shorter: a one-character code repeated 6
							     // times takes 4 characters instead of 6, and two-character codes
							     // pack from 3 repeats on.
							     if( (colorCodes[colorGrid[v1[2]][v1[0]*sizeY + v1[1]]].length()==1 && equalNum>4)
									   ||(colorCodes[colorGrid[v1[2]][v1[0]*sizeY + v1[1]]].length()==2 && equalNum>2) ){
								save += zipMarker+Integer.toString(equalNum, 36)+zipMarker+colorCodes[colorGrid[v1[2]][v1[0]*sizeY + v1[1]]];
							}else{
								for(int i=0;i<equalNum;i++) save += colorCodes[colorGrid[v1[2]][v1[0]*sizeY + v1[1]]];
							}voxelIndex+=equalNum;
						}}catch(Exception e){VoxelActivity.txtpath.setText("c2="+voxelIndex+"..."+getXYZ(voxelIndex)[0]+"..."+getXYZ(voxelIndex)[1]+"..."+e.toString());}
						// Each tile ends with newlineMarker and is appended to the data file
						// before the next tick.
						save+=newlineMarker; count++ ;
						Main.addStringToPath(VoxelActivity.datapath, save);VoxelActivity.showMessage("正在进行："+count+"/"+allArea);
						handler.postDelayed(this, 1);
					}else{
						step++ ;VoxelActivity.showMessage("正在进行……");handler.postDelayed(this, 1);
					}
			    }else{
			    	// The data file holds every tile in order and becomes the data string of the
			    	// script.
			    	luadata = Main.FiletoString(new File(VoxelActivity.datapath));
			    	getlua2(luaids, luadata, areaSize);
			    	VoxelActivity.txtgo.setText("生成");VoxelActivity.txtgo.setEnabled(true);VoxelActivity.ising=false;
			    	VoxelActivity.showMessage("生成完毕，点击复制\n(如果复制不完整，可点击“显示”，自行长按复制)");
			    	handler.removeCallbacks(luaTask);
			    }
			}
	}
}
