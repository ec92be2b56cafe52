/*
 * Three-reel slot mini game played against the player's stats. init loads resources, cuts six
 * 28x32 symbols from an icon sheet and derives the spin and ticket counters from stat 16 and
 * spinsSpent. Key 16 starts a spin, and each later press stops the next reel in order. stopReel
 * draws that reel's result, and planReelSteps plans the fast, wait and slow steps that bring it to
 * rest on that symbol. update advances the reels each tick, and when all are idle it pays out;
 * paint draws reels, counters, the result highlight and the out-of-coins banner from the same
 * state.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** *//**老虎机小游戏界面*/
public final class SlotScreen {
 public GameCanvas game;              //游戏画布对象引用
 public GameLoader  resources;           //资源读入器
 //
 public static boolean ticketMessagePending=false;
 public static int ticketMessageDelay=0;          //计数器
 //
 private Image[] reelImages = new Image[7]; //符号图片组
 /**
  * Identity map from reel position to symbol image, six entries long.
  */
 private static final int[] reelSymbols = { 0, 1, 2, 3, 4, 5 }; //轮盘符号id
 private static final int  symbolCount=reelSymbols.length; //符号总数
 /**
  * A locked reel is skipped by updateReels; only clearReelLocks writes this array.
  */
 private boolean[] reelLocked;        //是否按停组
 /**
  * Pixels each reel has rolled, kept within 0 to reelSpan-1.
  */
 private int[] reelOffsets;     //已滚过距离组
 /**
  * After a stop, a reel runs reelExtraSteps ticks at full speed, then reelWaitSteps at speed minus
  * one, then reelSlowSteps with shrinking steps.
  */
 private int[] reelExtraSteps; //额外滚过组
 private int[] reelWaitSteps;             //缓慢等待步伐组
 private int[] reelSlowSteps;               ///缓慢步伐组
 private static final int[] reelSpeeds={8, 9, 7};  //每个轮子每帧滚动的速度
 private int symbolWidth;          //符号宽度
 private int symbolHeight;       //符号高度
 /**
  * One full loop of the six symbols; with 32-pixel symbols it is 192.
  */
 private int reelSpan;             //圈距
 private boolean resultReady;    //结束?
 /**
  * While true, update advances the reels and key 16 stops reels instead of starting a spin.
  */
 private volatile boolean spinning=false; //旋转中?
 private boolean[] reelStartPending;          //轮子启动组
 private boolean allReelsStopped;        //所有轮子停止?
 /**
  * reelStopped, reelResults and resultType are static, so they are shared by every SlotScreen and
  * rebuilt by init.
  */
 private static boolean[] reelStopped;       //轮子停止组
 private static int[] reelResults;            //轮子结果组
 private static int resultType;                   //结果类型
 /**
  * spinsLeft and ticketsLeft are static and shown on screen; spinsSpent keeps counting across
  * spins until the spins run out.
  */
 public static short spinsLeft;                   //左计数器
 public static short ticketsLeft;                 //右计数器
 public static short spinsSpent;            //总共花费
 private boolean outOfCoins;                 //没钱了?
 public int       nextReelToStop;
 //
 public static byte[][] resultRewards={ //结果奖励码: 属性编号, 增加值
  { 7,  1,},
  { 0,  5,},
  { 3,  2,},
  { 4,  2,},
  {16,  5,},
  {18,  1,},
 };
 public SlotScreen() {
  game=GameCanvas.getInstance();   //获取游戏画布引用
  resources=GameLoader.getInstance();//获取资源读入引用
 }
 /** *//**初始化*/
 public final void init(){
  // debug records the last step reached and is printed if init throws.
  int debug=0;          //调试点
  try{
	  debug=1;
	  game.hero.setAction((byte)0);
   debug=3;
   resources.loadGameRes(14, true);
   debug=4;
   reelLocked=new boolean[3];    //按停组
   reelOffsets=new int[3];         //偏移组
   reelExtraSteps=new int[3]; //额外步组
   reelWaitSteps=new int[3]; //等待组
   reelSlowSteps=new int[3];        ///缓慢组
   reelStopped=new boolean[3];       //停止组
   reelStartPending=new boolean[3];//启动组
   reelResults=new int[3];           //结果组
   resultReady=false;
   spinning=false;
   debug=2;
   nextReelToStop=0;
   // Six symbols are cut left to right at 28-pixel steps from iconImages[0]; slot 6 of reelImages
   // stays null.
   reelImages[0]=Image.createImage(game.iconImages[0], 0,  0,  28, 32, 0);
   reelImages[1]=Image.createImage(game.iconImages[0], 28, 0,  28, 32, 0);
   reelImages[2]=Image.createImage(game.iconImages[0], 56, 0,  28, 32, 0);
   reelImages[3]=Image.createImage(game.iconImages[0], 84, 0,  28, 32, 0);
   reelImages[4]=Image.createImage(game.iconImages[0], 112,0, 28, 32, 0);
   reelImages[5]=Image.createImage(game.iconImages[0], 140,0, 28, 32, 0);
   symbolWidth=reelImages[0].getWidth();
   symbolHeight=reelImages[0].getHeight();
   reelSpan=reelSymbols.length*symbolHeight;
   outOfCoins=false;
   debug=5;
   // Counters come from stat 16 and spins spent: stat 16 = 3 and spinsSpent = 2 give spinsLeft 4
   // and ticketsLeft 2.
   spinsLeft=(short)(game.player.stats[16].value*2-spinsSpent);
   ticketsLeft=(short)(game.player.stats[16].value-spinsSpent/2);
  }catch(Exception e){System.out.println("init samlle eroror "+e+", debug  "+debug);}
 }
 /** *//**界面绘图*/
 public final void paint(Graphics g){
  // The logo is drawn twice side by side, the second copy mirrored (transform 2), so the pair is
  // centred on its doubled width.
  int logoX=(240-game.iconImages[1].getWidth()*2)/2;
  g.setClip(0, 0, 240, 320);
  int reelAreaW=symbolWidth*3+32;
  int maxAvailable=236-symbolHeight-2;
  int reelAreaH=symbolHeight*3+36;
  //
  if(reelAreaH>maxAvailable)reelAreaH=maxAvailable;
  int frameW=reelAreaW+36+32;
  int frameH=reelAreaH+36+32;
  //
  int frameX=(240-frameW)/2;
  int frameY=(320-frameH-16-symbolHeight)/2;
  int labelY=frameY+frameH+16;
  //
  int reelAreaX=frameX+16+18;         //轮子裁减框
  int reelAreaY=frameY+16+18;
  int reelBaseY=reelAreaY-(symbolHeight-reelAreaH/2);
  //
  g.setClip(reelAreaX, reelAreaY, reelAreaW, reelAreaH);
  g.setColor(0, 0, 0);
  g.fillRect(reelAreaX, reelAreaY, reelAreaW, reelAreaH);
  // Each reel shows the symbol at its offset plus the ones before and after it, 18 pixels apart.
  // For example, offset 100 with 32-pixel symbols gives reelPos 116, symIdx 3 and a y 20 pixels
  // below the base.
  for (int col=0;col<3;col++) {
   int reelPos=reelOffsets[col]+symbolHeight/2;
   int baseX=reelAreaX+col*(symbolWidth+16);
   int symIdx=reelPos/symbolHeight%symbolCount;
   int symbolY=reelBaseY+reelPos%symbolHeight;
   g.drawImage(reelImages[reelSymbols[symIdx]],baseX,symbolY,20);
   int neighbourIdx=(symIdx+1)%reelSymbols.length;
   g.drawImage(reelImages[reelSymbols[neighbourIdx]],baseX,symbolY-symbolHeight-18,20);
   neighbourIdx=(symIdx+reelSymbols.length-1)%reelSymbols.length;
   g.drawImage(reelImages[reelSymbols[neighbourIdx]],baseX,symbolY+symbolHeight+18,20);
  }
  g.setClip(0,0,240,320);
  //
  g.drawImage(game.iconImages[1],logoX,40,20);
  g.drawRegion(game.iconImages[1],0,0,game.iconImages[1].getWidth(),game.iconImages[1].getHeight(),2,logoX+game.iconImages[1].getWidth(),40,20);
  //
  g.setColor(0xff0000);
  g.drawString("按5键开始", 120, labelY, Graphics.TOP|Graphics.HCENTER);
  //
  for(int i=0;i<3;i++){
   // Draws three animated cells that are one fifth of the width of iconImages[2].
   EffectsRenderer.drawTiledImage(g,58+i*44,117,EffectsRenderer.imageWidth(game.iconImages[2])/5,EffectsRenderer.imageHeight(game.iconImages[2]),EffectsRenderer.nextBodyFrame(0,3),game.iconImages[2]);
  }
  EffectsRenderer.drawNumber(g,game.armImages[2],120,215,game.armImages[2].getWidth()/10,game.armImages[2].getHeight(),spinsLeft,1);
  g.drawImage(game.monsterImages[75],85,40,20);
  g.drawImage(game.iconImages[4],123,47,20);
  EffectsRenderer.drawNumber(g,game.armImages[2],141,46,game.armImages[2].getWidth()/10,game.armImages[2].getHeight(),ticketsLeft,2);
  // The result highlight appears only after the last reel has come to rest, not as soon as the
  // third key press sets the result.
  if(resultReady&&allReelsStopped){
   drawResultBackground(g);
  }
  if(outOfCoins){
   EffectsRenderer.resetClip(g);//清除裁减框
   drawBorder(g,game.screenHeight/2+8-6,30);
   g.setColor(0xffffff);
   g.drawString("游戏票和金币数量都不够了！",game.screenWidth/2,game.screenHeight/2+8,Graphics.TOP|Graphics.HCENTER);
  }
 }
 /**
  * Draws a black band of the given height, framed by three lines of alternating gold and black
  * above and below; it spans height+6 pixels.
  */
 public final void drawBorder(Graphics g,int y,int height){//画细边界
  g.setClip(0,0,240,320);
  g.setColor(0xcec145);//画细边界3行
  g.drawLine(0,y,240,y);
  g.setColor(0);
  g.drawLine(0,y+1,240,y+1);
  g.setColor(0xcec145);
  g.drawLine(0,y+2,240,y+2);
  g.setColor(0);
  g.fillRect(0,y+2+1,240,height);
  g.setColor(0xcec145);//画细边界3行
  g.drawLine(0,y+height+3,240,y+height+3);
  g.setColor(0);
  g.drawLine(0,y+height+4,240,y+height+4);
  g.setColor(0xcec145);
  g.drawLine(0,y+height+5,240,y+height+5);
  g.setClip(0,0,240,320);
 }
 /** *//**按键处理*/
 public final void onKey(int key){
  // Key 16 either starts a spin or stops the next reel; key 8192 clears the locks, calls
  // loadGameRes(14,false) and returns to scene 0.
  switch(key){
   case 16:
    if(!spinning){
     startSpin();
     return;
    }else{
     // Once all three reels are stopped, further presses are ignored until the spin ends.
     if(nextReelToStop>2)return;
     if(!reelStopped[nextReelToStop]){
      stopReel(nextReelToStop);
      nextReelToStop+=1;
      return;
     }
    }
    break;
   case 8192:
    clearReelLocks();
    resources.loadGameRes(14, false);
    game.changeScene((byte)0);
    break;
  }
 }
 private void startSpin(){
  // While a result is showing, the first press only dismisses it, and the next press spins.
  if(!resultReady){
   // With no spins left, stat 16 is zeroed and spinsSpent reset. If stat 6 is also under 200, the
   // game is flagged out of coins and this and every later spin is refused.
   if(spinsLeft<=0){
    if(game.player.stats[16].value>0)game.player.stats[16].value-=1;
    game.player.stats[16].value=0;
    if(game.player.stats[6].value<200&&game.player.stats[16].value==0){outOfCoins=true;}
    spinsSpent=0;
   }
   if(!outOfCoins){
    spinsLeft-=1;
    spinsSpent+=1;
    // Each spin takes one from spinsLeft; once ticketsLeft is used up, 200 is also
    // taken from stat 6.
    if(ticketsLeft<=0)game.player.stats[6].value-=200;
    ticketsLeft=(short)(game.player.stats[16].value-spinsSpent/2);
    nextReelToStop=0;
    spinning=true;
    // Every reel restarts at full speed and stays that way until its stop key is pressed.
    for(int s=0;s<reelStopped.length;s++){reelStopped[s]=false;reelStartPending[s]=true;}
    for(int s=0;s<reelResults.length;s++)reelResults[s]=0;
   }
  }else{
   resultReady=false;
  }
 }
 /** *//**状态更新*/
 public final void update(){
  // Reels stop being advanced as soon as updateReels finds them all idle and clears spinning.
  if(spinning){
   updateReels();
  }
 }
 private void updateReels(){
  // A reel counts as moving while any of its phases is left; a reel still waiting for its stop
  // press keeps the spin running.
  allReelsStopped=true;
  for(int i=0;i<3;i++){
   if(!reelLocked[i]){
    if(reelStartPending[i]){
     allReelsStopped=false;
     advanceReel(i,reelSpeeds[i]);
    }else{
     if(reelExtraSteps[i]>0){
      allReelsStopped=false;
      advanceReel(i,reelSpeeds[i]);
      --reelExtraSteps[i];
     }else{
      if(reelWaitSteps[i]>0){
       allReelsStopped=false;
       advanceReel(i,reelSpeeds[i]-1);
       --reelWaitSteps[i];
      }else{
       if(reelSlowSteps[i]>0){
        allReelsStopped=false;
        // Slow step k moves ceil(k/4) pixels, so with 28 steps the reel moves 7 pixels first and 1
        // pixel last.
        advanceReel(i,(reelSlowSteps[i]+4-1)/4);
        --reelSlowSteps[i];
       }
      }
     }
    }
   }
  }
  if(allReelsStopped){
   spinning=false;
   if(resultReady){
    switch(resultType){
     // resultRewards rows hold a stat index and an amount, indexed by the matched symbol. Three of
     // symbol 4 add 5 to stat 16, which is why the counters are recomputed. resultType 6 has no
     // row and gets no reward here.
     case 0:case 1:case 2:case 3:case 5:game.player.stats[resultRewards[resultType][0]].value+=resultRewards[resultType][1];break;
     case 4: game.player.stats[resultRewards[resultType][0]].value+=resultRewards[resultType][1];
          ticketsLeft=(short)(game.player.stats[16].value-spinsSpent/2);
          spinsLeft=(short)(game.player.stats[16].value*2-spinsSpent);
          break;
    }
    // Any spin without three matching symbols adds 30 to stat 6.
    if(!(reelResults[0]==reelResults[1]&&reelResults[1]==reelResults[2])){
     game.player.stats[6].value+=30;
    }
   }
  }
 }
 /**
  * Highlights the row for resultType at 34+resultType*25, so a result of 6 (no match) sits at y
  * 184.
  */
 private void drawResultBackground(Graphics g){
  EffectsRenderer.resetClip(g);
  g.setColor(0);
  g.fillRect(0,27,240,190);
  EffectsRenderer.resetClip(g);
  g.setColor(0x0095ff);
  g.fillRect(0,34+resultType*25,240,26);
  EffectsRenderer.resetClip(g);
  g.drawImage(game.iconImages[3],game.screenWidth/2,game.screenHeight/2-40,3);
 }
 private void advanceReel(int idx,int steps){
  reelOffsets[idx]=(reelOffsets[idx]+steps)%reelSpan;
 }
 /**
  * Reel 0 takes EffectsRenderer.nextRandom(6). Reels 1 and 2 are drawn by randomIntInclusive, with
  * the previous reel's result and 5 as bounds.
  */
 private void stopReel(int idx){
  reelStopped[idx]=true;
  switch(idx){
   case 0:
    reelResults[0]=EffectsRenderer.nextRandom(6);
    planFirstReel(idx,reelResults[0]);
    break;
   case 1:
    reelResults[1]=EffectsRenderer.randomIntInclusive(reelResults[0],5);
    planSecondReel(idx,reelResults[1]);
    break;
   case 2:
    reelResults[2]=EffectsRenderer.randomIntInclusive(reelResults[1],5);
    planThirdReel(idx,reelResults[2]);
    break;
  }
  // After the third reel is stopped, resultType becomes the matched symbol, or 6 if the three
  // differ.
  if(reelStopped[2]){
   if(reelResults[0]==reelResults[1]&&reelResults[1]==reelResults[2]){
    resultType=reelResults[0];
    resultReady=true;
   }else{
    resultType=6;
    resultReady=true;
   }
  }
 }
 /**
  * The reel rests at the symbol's pixel offset; clearing reelStartPending hands the reel over to
  * the planned phases.
  */
 private void planFirstReel(int idx,int symbolValue){
  planReelSteps(0,symbolValue*symbolHeight);
  reelStartPending[idx]=false;
 }
 private void planSecondReel(int idx,int symbolValue){
  planReelSteps(1,symbolValue*symbolHeight);
  reelStartPending[idx]=false;
 }
 private void planThirdReel(int idx,int symbolValue){
  planReelSteps(2,symbolValue*symbolHeight);
  reelStartPending[idx]=false;
 }
 private void planReelSteps(int idx,int target){
  int slowTailDistance=0;
  int waitSpeed=reelSpeeds[idx]-1;
  if(waitSpeed>0){
   // Distance of the slow tail: slow step k moves ceil(k/4), so 28 steps at speed 8 cover
   // 4*(7+6+...+1) = 112 pixels.
   slowTailDistance=4*waitSpeed*(waitSpeed+1)/2;
  }
  // At speed 8 that is 28 slow steps, whose shrinking moves add up to slowTailDistance.
  reelSlowSteps[idx]=(reelSpeeds[idx]-1)*4;
  int adjustedTarget=target;
  while(true){
   int remaining=adjustedTarget-reelOffsets[idx]-slowTailDistance;
   if(remaining>=0){
    // extra*speed + wait*(speed-1) = remaining. Example at speed 8, offset 0, target 96: 96-112
    // is negative, so one span of 192 is added; 176 then gives 22 steps, wait 0, extra 22.
    int stepsBeforeTail=(remaining+reelSpeeds[idx]-1)/reelSpeeds[idx];
    // Chosen so the full-speed and speed-minus-one steps together cover exactly the remaining
    // distance before the slow tail.
    reelWaitSteps[idx]=stepsBeforeTail*reelSpeeds[idx]-remaining;
    reelExtraSteps[idx]=stepsBeforeTail-reelWaitSteps[idx];
    // If the wait steps would outnumber all the steps, one more loop is added and the plan
    // retried. Adding reelSpan keeps the same resting symbol.
    if(reelExtraSteps[idx]>=0){
     break;
    }
   }
   adjustedTarget+=reelSpan;
  }
 }
 private void clearReelLocks(){
  reelLocked[0]=false;reelLocked[1]=false;reelLocked[2]=false;
 }
}
