/*
 * Entry point of the MIDlet. On the first start it records itself in the static instance, builds
 * the game canvas and makes the canvas the current screen. Pausing hands off to the canvas, and
 * destroying clears the screen before telling the platform the MIDlet is finished.
 */
package act_02;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/** *//**游戏的MIDlet类*/
public class Twin extends MIDlet {
 public static Twin instance = null; //单例实例
 public GameCanvas canvas = null;    //GameCanvas实例
 public Display display = null;      //Display实例
 //
 public final void startApp(){                     //启动操作
  // startApp also runs again when the app resumes after a pause, so the null check keeps the
  // instance, canvas and display from being built a second time.
  if( canvas == null )                      //画布为空？
  {
   instance = this;                               //初始化TWIN单例
   canvas = new GameCanvas();                     //初始化画布
   display=Display.getDisplay(instance);          //获取Display
   display.setCurrent(canvas);                    //设置当前画布
   System.getProperty("microedition.hostname");
  }
 }
 //
 public final void pauseApp(){ canvas.pauseGame(); }       //暂停游戏
 public final void destroyApp(boolean unconditional){      //卸载游戏
  display.setCurrent(null);              //设置当前Display为null
  notifyDestroyed();                              //通知虚拟机卸载MIDlet
 }
}
