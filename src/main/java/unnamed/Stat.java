/*
 * Holds one player attribute as a current value, a maximum and a default, with two ways to change
 * the value under the cap.
 */
package unnamed;

public final class Stat {
 public short value;//可使用的值
 public short max;  //该项的最大值
 public short base; //默认值
 /** *//**装载*/
 public final void set(int base,int value,int maximum){
  this.base=(short)base;this.value=(short)value;this.max=(short)maximum;
 }
 public final int add(int delta){
  this.value+=delta;
  if(this.value<=0)this.value=0;
  // A max of 0 means no cap, and a value at or above max is pinned to it.
  if(max!=0&&this.value>=max)this.value=max;
  return this.value;
 }
 public final int addLimited(int delta){
  // A decrease larger than the current value is skipped entirely instead of being clamped to zero.
  if(delta<0){
   if(value>=-delta)this.value+=delta;
  }else{this.value+=delta;}
  if(max!=0&&this.value>=max)this.value=max;
  return this.value;
 }
}
