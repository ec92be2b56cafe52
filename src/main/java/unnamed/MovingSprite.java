/*
 * Moving platforms and tile strips that can carry one actor. The constructor picks the setup from
 * the type. Type 0 reads a row of GameLoader.platformRows and sets up one behaviour: posing
 * animation, ellipse orbit, point-to-point path, stored path or delayed fall. Type 100 copies a
 * template row holding tile frames and a push direction. update is called each tick and moves the
 * sprite for its behaviour; ellipse, path and standing platforms shift the attached actor by the
 * same delta. draw renders type 0 through Sprite and type 100 tile by tile from the template
 * tables.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MovingSprite extends Sprite {
 //
 private int[] fromPos=new int[2];
 /**
  * fromPos and toPos hold the start and end points of the path segment being travelled in
  * behaviour 3.
  */
 private int[] toPos=new int[2];
 //
 private int centerX,centerY;
 /**
  * Ellipse centre and full radii for behaviour 2; update uses only half of each radius.
  */
 private short radiusX,radiusY;
 /**
  * Index into GameLoader.cosTable. The code treats the table as 40 directions, and (angle+10)%40
  * reads the entry a quarter turn later for the y axis.
  */
 private short angle=0;
 /**
  * Pixels a falling platform drops each tick in mode 3.
  */
 private int step;
 /**
  * Indexes of the current segment's points; point i sits at pathPoints[i<<1] and
  * pathPoints[(i<<1)+1].
  */
 private short from,to;
 //
 public  int mode;          //一个假消失动作的逻辑状态
 //
 public  int timer;
 /**
  * Delay counter for the fall. update reads it through game.movingPlatforms[platformSlot], not
  * through this object.
  */
 public short fallTicks;          //计数器
 /**
  * Current index into bobHeights for action 40.
  */
 public  int stepIndex;             //高度表下标
 //
 private byte templateRow;         //object patterns index
 public  byte direction;                //方向
 /**
  * Flat list of x,y pairs, copied from index 8 of the platform row.
  */
 public  short[] pathPoints;        //通路坐标
 private short[] frames;            //对象帧组
 private short kind;
 private short moveStep;
 //静态变量
 public static boolean reverse=false; //物体是否返回?
 //
 public short platformSlot;           //杂项ID, 是对应MovingSprite的一个索引
 /**
  * Behaviour code read from b[1]; update switches on 1, 2, 3 and 11.
  */
 public short behavior;    //触发器行为
 public boolean halted;             //杂项存在?
 /**
  * The actor standing on this platform, moved along with it; null means nothing is carried.
  */
 public Actor actor;  //随平台一起移动的角色
 /** *//**到达路径点后的等待计数器*/
 public int pathTicks=0;
 /** *//**上下浮动的高度表*/
 public static final short[] bobHeights = {70, 74, 78, 82, 86, 90, 94, 98, 102, 106, 110, 114, 118, 120, 124, 128, 132, 136,
   140, 144, 148, 152, 156, 160, 160, 156, 152, 148, 144, 140, 136, 132, 128, 124, 120, 118, 114, 110, 106,
   102, 98, 94, 90, 86, 82, 78, 74, 70};
 //
 public MovingSprite(int id,int type){
  // Any type other than 0 or 100 leaves every field at its default, and getBorder returns null for
  // it.
  kind=(short)type;//kind
  switch(type){
   case 0: setup(id);break;      //杂项
   case 100: loadTemplate(id); break;
  }
 }
 /** *//**从模版数据载入属性(类型100)*/
 public final void loadTemplate(int id){
  // Template row layout: x, y, width, height minus one, direction, move step, then one frame code
  // per tile.
  short[] raw=GameLoader.templateRows[id]; //杂项模版数据
  x=raw[0]; y=raw[1];
  boxWidth=raw[2];  boxHeight=(short)(raw[3]+1);
  direction=(byte)raw[4];  //方向
  moveStep=raw[5];//移动步长
  frames=new short[raw.length-6]; //分配帧组空间
  System.arraycopy(raw, 6, frames, 0, frames.length);
  templateRow=(byte)id;
  pictureId=8;
 }
 /**
  * Platform row layout: b[0] action, b[1] behaviour, b[3],b[4] position (also the ellipse centre),
  * b[5] speed and visibility, b[6] halted flag, b[8],b[9] radii. In behaviours 3 and 4, index 8
  * onward instead holds path points.
  */
 private void setup(int platformRow){
  platformSlot=(short)platformRow;                //杂项ID
  short[] b=GameLoader.platformRows[platformRow];//区域数据
  behavior=b[1];      //触发行为
  switch(behavior){
   case 1:  velY=0; velX=0; break;   //pose animation
   case 2:                           //move along an ellipse
        velX=(short)b[5];
        centerX=b[3];centerY=b[4];
        radiusX=b[8];radiusY=b[9];
    break;
   case 3:                           //follow a path
        pathPoints=new short[b.length-8]; //通路坐标组
        System.arraycopy(b, 8, pathPoints, 0, pathPoints.length);
        // The first segment runs from point 0 to point 1, so a path needs at least two points.
        from=0;to=(short)(from+1);
        angle=(short)EffectsRenderer.directionIndex(pathPoints[to<<1]-pathPoints[from<<1],pathPoints[(to<<1)+1]-pathPoints[(from<<1)+1]);
        fromPos[0]=pathPoints[from<<1];fromPos[1]=pathPoints[(from<<1)+1];
        toPos[0]=pathPoints[to<<1];toPos[1]=pathPoints[(to<<1)+1];
        // In behaviour 3, velX holds the step size and velY holds the distance travelled along the
        // segment.
        velX=(short)b[5]; velY=0;
    break;                          //velX:步长
   case 4:
        pathPoints=new short[b.length-8]; //坐标组
        System.arraycopy(b, 8, pathPoints, 0, pathPoints.length);
        break;
   case 11:
        mode=1;
        step=12;
        timer=0;
        fallTicks=0;
        break;
  }
  x=b[3];y=b[4];                                //x,y
  halted=(b[6]!=0);                                //如果停止true
  pictureId=0;
  actionState=(byte)b[0];   //动作编号
  actor=null;
  // dead is set true here; update clears it once a falling platform leaves the view.
  dead=true;
  // b[5] equal to -1 hides the platform. The same slot is read as speed in behaviours 2 and 3.
  visible=b[5]!=-1;                       //图像参考索引,＝=－1使不可见
 }
 /** *//**获取边框*/
 public final int[] getBorder(){
  switch(kind){
   case 0: if(!visible){return null;}else return super.getBorder();
   // The border starts one pixel above y, which matches the height being loaded one larger.
   case 100: return new int[]{x,y-1,boxWidth,boxHeight};
   default: return null;
  }
 }
 /** *//**状态更新*/
 public final void update(){
  // A halted platform skips animation as well as movement.
  if(halted)return;
  advanceFrame();
  int oldX=x;int oldY=y;
  switch(kind){
   case 0:
	    switch(behavior){
	    	case 1://animation
	    		// Poses 1, 3, 5 and 7 play once, then drop to the pose before them. For example,
	    		// pose 3 becomes 2 when frameTick passes its last frame.
	    		if((actionState==1||actionState==3)&&frameTick>GameLoader.pictureAnims[pictureId][actionState].length-1)setAction(actionState-1);
	    		if((actionState==5||actionState==7)&&frameTick>GameLoader.pictureAnims[pictureId][actionState].length-1)setAction(actionState-1);
	    		break;
	    	case 2://move along an ellipse
	    		// The product is shifted right by 6, a divide by 64. With radiusX 40 and a table
	    		// entry of 64, x lands 20 pixels from the centre.
	    		x=centerX+((radiusX/2)*GameLoader.cosTable[angle]>>6);
	    		y=centerY+((radiusY/2)*GameLoader.cosTable[(angle+10)%40]>>6);
	    		// Forward steps wrap from the last table index to 0; reverse steps wrap from 0 to
	    		// 39. The static reverse flag turns every ellipse platform at once.
	    		if(!reverse){
	    			angle++;
	    			if(angle>GameLoader.cosTable.length-1)angle=0;
	    		}else{
	    			if(angle<=0){angle=39;}else angle--;
	    		}
	    		if(actor!=null)actor.moveBy((x-oldX),(y-oldY));//player and other sprites who at platform's top will move together.
		        break;
	    	case 3://misc will move from fromPos to toPos
	    		 // Distance grows by velX each tick and is projected along the segment direction
	    		 // from its start point, so speed stays constant along the segment.
	    		 velY+=velX;
	    		 x=fromPos[0]+((velY*GameLoader.cosTable[angle]>>6));
	    		 y=fromPos[1]+((velY*GameLoader.cosTable[(angle+10)%40]>>6));
	    		 boolean overshot=isOutOfPath(angle);
	    		 if(overshot){
	    			 // At the segment end, action 37 moves on at once; other actions wait 10 ticks
	    			 // clamped at toPos. While waiting, the tick returns before the actor is
	    			 // moved.
	    			 if(actionState==37||(++pathTicks>=10)){
	    			    pathTicks=0;
	    			    x=toPos[0];y=toPos[1];
						// After the last point the path loops back to point 0. With three points,
						// to runs 1, 2, 0, 1, and so on.
						from=to;to=(short)((to<pathPoints.length/2-1)?to+1:0);
						angle=(short)EffectsRenderer.directionIndex(pathPoints[to<<1]-pathPoints[from<<1],pathPoints[(to<<1)+1]-pathPoints[(from<<1)+1]);
						fromPos[0]=toPos[0];
						fromPos[1]=toPos[1];
						toPos[0]=pathPoints[to<<1];
						toPos[1]=pathPoints[(to<<1)+1];
						velY=0;
	    			 }else {x=toPos[0];y=toPos[1];return;}
	    		 }
	    		 // Action 40 overrides y with a value from bobHeights, stepping one entry per tick
	    		 // and wrapping from 47 back to 0.
	    		 if(actionState==40){
	    			 if(stepIndex<bobHeights.length-1){stepIndex++;}else stepIndex=0;
	    			 y=bobHeights[stepIndex];
	    		 }
	    		 if(actor!=null)actor.moveBy((x-oldX),(y-oldY));
	    		 break;
	    	case 11://falls after a delay
	    		 if(mode==2){
	    			switch(actionState){
	    			 case 8:
	    				// The delay counter lives on the movingPlatforms entry for platformSlot; after 10
	    				// ticks the platform falls by step pixels each tick.
	    				if(game.movingPlatforms[platformSlot].fallTicks++>=10)mode=3;
	    				break;
	    			default:
	    				if(game.movingPlatforms[platformSlot].fallTicks++>=10)mode=3;
	    				break;
	    			}
	    		 }
	    		 // Once pose 9 finishes, the platform is hidden; when fallTicks reaches 20 it
	    		 // returns to pose 8 and is shown again. Meanwhile it keeps dropping by step each
	    		 // tick.
	    		 if(mode==3){
	    			   if(actionState==9&&frameTick>GameLoader.pictureAnims[pictureId][actionState].length-1){
	    				   visible=false;
	    				   if(game.movingPlatforms[platformSlot].fallTicks++>=20){
	    					   setAction(8);
	    					   visible=true;
	    				   }
	    			   }
	    			   game.movingPlatforms[platformSlot].y+=step;
	    			   // When the dropped border no longer overlaps the view box, the entry's dead
	    			   // flag is cleared.
	    			   if(!GameCanvas.rectsOverlap(game.movingPlatforms[platformSlot].getBorder(),game.getViewBox())){
	    				  game.movingPlatforms[platformSlot].dead=false;
	    			   }
	    		 }
			     // A falling platform no longer carries its actor.
			     if(mode!=3){
			    	 if(actor!=null)actor.moveBy((x-oldX),(y-oldY));
			     }
			     break;
	    	}
	    break;
   case 100:
        // Type 100 itself stays still and pushes the carried actor by moveStep each tick: left for
        // direction 0, right for direction 1.
        if(actor!=null){
             switch(direction){
              case 0: actor.moveBy(-moveStep,0);break;
              case 1: actor.moveBy(moveStep,0);break;
             }
        }
        break;
  }
 }
 /**
  * Each quarter of the 40 directions has its own pair of comparisons. The segment counts as
  * overshot as soon as either axis is past toPos on that side.
  */
 private boolean isOutOfPath(int angle){
  if((0<=angle&&angle<10)&&(x>toPos[0]||y<toPos[1])){
    return true;
  }else if((10<=angle&&angle<20)&&(x<toPos[0]||y<toPos[1])){
    return true;
  }else if((20<=angle&&angle<30)&&(x<toPos[0]||y>toPos[1])){
    return true;
  }else if((30<=angle&&angle<40)&&(x>toPos[0]||y>toPos[1])){
    return true;
  }else{
    return false;
  }
 }
 /** *//**Draw*/
 public final void draw(Graphics g){
  switch(kind){
  case 0: if(!visible){return;}else super.draw(g);break;
  case 100:
   int x1=0; short[] drawRecords=null;
   for(int i=0;i<frames.length;i++){
    // frameTick is wrapped to 0 or 1, so each tile's animation uses its first two frames only.
    frameTick=frameTick>=2?0:frameTick;
    frameIndex=lookupFrame(frames[i],frameTick);
    x1=GameLoader.templateTilePositions[templateRow][i<<1];
    int y=GameLoader.templateTilePositions[templateRow][(i<<1)+1];
    // Frame code 5 tiles are 80 pixels wide and the rest are 16. Tiles outside the 240x320 camera
    // view are skipped.
    int animW=frames[i]==5?80:16;
    int animH=16;drawRecords=null;int j=0;
    if(boxesOverlap(x1,y,animW,animH,game.cameraX,game.cameraY,240,320)){
	    drawRecords=GameLoader.pictureFrames[pictureId][frameIndex];
	    // Draw records come in groups of four: image index, 1-based part index, x offset, y
	    // offset. The signs of the first two go to getDirection, so only their absolute values
	    // index the tables.
	    for(int s=0;s<drawRecords.length/4;s++){
	     j=s*4;
	     short[] partRegion=GameLoader.partClips[pictureId][Math.abs(drawRecords[j+1])-1];
	     int x2=x1+drawRecords[j+2]-game.cameraX,y2=y+drawRecords[j+3]-game.cameraY;
	     byte direction=getDirection(drawRecords[j],drawRecords[j+1]);
	     Image img=null;
	     if((img=game.monsterImages[Math.abs(drawRecords[j])])!=null){
	    	 EffectsRenderer.drawSprite(g,partRegion,x2,y2,direction,img);
	     }
	    }
    }
   }
   break;
  }
  // Debug overlay outlines getBorder in white; it assumes a non-null border.
  if(GameCanvas.debugTiles){
   g.setColor(255,255,255);
   g.setClip(0,0,240,320);   //debug
   int[] b=getBorder();
   g.drawRect(b[0]-game.cameraX,b[1]-game.cameraY,b[2],b[3]);
  }
 }
 /**
  * Maps frame codes 20, 5, 1 and 10 to slots 0 to 3 and reads row direction*4+slot. For example,
  * direction 1 and code 1 use row 6; an unknown code returns frame 0.
  */
 private short lookupFrame(int frame,int i){
  byte[] l={20,5,1,10};
  for(int j=0;j<l.length;j++){
   if(frame==l[j]){
    return(GameLoader.pictureAnims[pictureId][(direction<<2)+j][i]);
   }
  }
  return 0;
 }
}
