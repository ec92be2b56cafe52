/*
 * Builds each level's actor and sprite arrays from the GameLoader cell-map tables, then draws a
 * 240x320 screen for menus, dialogs, credits, cutscenes and the game scene. resetLevelState
 * gathers pets and enemies into one Vector and copies them into actors; initSprites and the
 * effectList step build parallel arrays from other map tables. drawGaming paints every layer in a
 * fixed back-to-front order, and gameState picks which layers run; drawSprites culls entries
 * against pathBuffer, which drawGaming refreshes first. The static frameBuffer is shared by every
 * translucent overlay and is refilled only when its color changes. setState and drawCutscene share
 * introPhase, introTimer and cursorIndex.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
  extends Canvas
  implements Runnable
{
  /**
   * Rebuilds pets, actors and effectList for the current map tables; the local i records how far
   * setup got so the catch can report it.
   */
  private void resetLevelState()
  {
    int i = 0;
    try
    {
      Vector localVector = new Vector();
      // i moves through 1 to 5 as stages finish, so a logged debug value names the last stage
      // reached before an exception.
      i = 1;
      this.pets = new PlayerActor[3];
      for (int j = 0; j < 3; j++)
      {
        i = 2;
        this.pets[j] = new PlayerActor();
      }
      i = 3;
      // slot 0 holds the pets array itself and is left empty in actors
      localVector.addElement(this.pets);
      initPlayers();
      for (int j = 0; j < GameLoader.cellMapO.length; j++) {
        // Only cellMapO rows whose column 5 equals 2 spawn an Enemy, so an enemy's actors index is
        // its position in the Vector, not j; if rows 0 and 3 qualify they become actors[1] and
        // actors[2].
        if (2 == GameLoader.cellMapO[j][5]) {
          localVector.addElement(new Enemy(1, j, 0));
        }
      }
      i = 4;
      if (GameLoader.cellMapH != null)
      {
        // One DemoNpc per cellMapH row, built with its row index, so effectList indices match that
        // table's rows.
        this.effectList = new DemoNpc[GameLoader.cellMapH.length];
        for (int j = 0; j < this.effectList.length; j++) {
          this.effectList[j] = new DemoNpc(j);
        }
      }
      else
      {
        this.effectList = null;
      }
      if (GameLoader.cellMapL != null) {
        // cellMapL enemies are appended after the cellMapO ones, so their actors indices continue
        // from there.
        for (int j = 0; j < GameLoader.cellMapL.length; j++) {
          localVector.addElement(new Enemy(2, j, 0));
        }
      }
      i = 5;
      // Length is 1 plus the qualifying cellMapO rows plus the cellMapL rows, because slot 0 is
      // counted.
      this.actors = new Actor[localVector.size()];
      for (int j = 0; j < this.actors.length; j++) {
        // Skipping index 0 is required: the element there is a PlayerActor[] array, and casting it
        // to Actor would throw ClassCastException.
        if (j != 0) {
          this.actors[j] = ((Actor)localVector.elementAt(j));
        }
      }
    }
    catch (Exception localException)
    {
      // If an exception occurs before actors is reassigned, the previous level's array stays in
      // place.
      System.out.println(new StringBuffer("initCgActor error =  ").append(localException).append("      , debug =").append(i).toString());
    }
  }
  
  /**
   * Points both camera and player at hero, so whatever actor held control before is dropped.
   */
  public final void resetCamera()
  {
    this.camera = this.hero;
    this.player = this.hero;
  }
  
  /**
   * Runs the subsystem resets in order, loads the images for groupId, then places the camera at
   * (880, 0) and zeroes introPhase and introTimer. groupId is narrowed to a byte when stored in
   * gameState.
   */
  private void openDialog(int groupId)
  {
    initParticles();
    advanceLevel();
    initSprites();
    initGems();
    this.audio.loadGroupImages(groupId);
    this.cameraX = 880;
    this.cameraY = 0;
    this.colorBuffer[3] = 1;
    this.audio.loadCgImages(true);
    this.paused = true;
    EffectsRenderer.fadeLevel = 0;
    this.introTimer = 0;
    gameState = (byte)groupId;
    this.introPhase = 0;
    gameOver = true;
  }
  
  /**
   * Builds one MovingSprite per cellMapG row, or sets buttonsAlt to null when that table is
   * absent.
   */
  private void initSprites()
  {
    if (GameLoader.cellMapG != null)
    {
      this.buttonsAlt = new MovingSprite[GameLoader.cellMapG.length];
      for (int i = 0; i < this.buttonsAlt.length; i++) {
        this.buttonsAlt[i] = new MovingSprite(i, 0);
      }
      return;
    }
    this.buttonsAlt = null;
  }
  
  /**
   * Fills a 16 by 21 grid of black squares on 16-pixel centers, each 2*animTimer2 wide. At
   * animTimer2 = 3 the first square starts at (5, 5) and is 6 pixels wide; at 8 the squares are 16
   * wide and cover the screen.
   */
  private void drawGrid(Graphics graphics)
  {
    graphics.setColor(0);
    for (int i = 0; i <= 15; i++) {
      for (int j = 0; j <= 20; j++) {
        graphics.fillRect(8 + i * 16 - this.animTimer2, 8 + j * 16 - this.animTimer2, 2 * this.animTimer2, 2 * this.animTimer2);
      }
    }
  }
  
  /**
   * Anchor 17 is HCENTER|TOP, so the text's top edge sits at mid-screen.
   */
  private void drawTitleScreen(Graphics graphics)
  {
    graphics.setColor(4274261);
    graphics.fillRect(0, 0, 240, 320);
    EffectsRenderer.resetClip(graphics);
    graphics.setColor(8026746);
    graphics.drawString(GameLoader.stringsC[30], this.screenWidth / 2, this.screenHeight / 2, 17);
    drawFooterImage(graphics);
  }
  
  private void drawSettingMenu(Graphics graphics)
  {
    try
    {
      EffectsRenderer.resetClip(graphics);
      // The highlight follows musicOn rather than user movement: row 0 when music is on, row 1
      // when it is off.
      this.menuCursor = (this.musicOn ? 0 : 1);
      for (int i = 0; i < menuItems.length; i++)
      {
        int j = i == this.menuCursor ? 16777215 : 6908779;
        // Rows are placed relative to effectImages[0]'s height: for height 100, row 0 sits at 110
        // + 76 = 186. The arrow below uses fixed coordinates and does not depend on that height.
        drawHeavyOutlinedText(graphics, menuItems[i], this.screenWidth / 2, (320 - this.effectImages[0].getHeight() >> 1) + 76 + 36 * i, 17, 0, j);
      }
      graphics.drawImage(this.menuImages[2], 60, 167 + 36 * this.menuCursor, 20);
      drawFooterImage(graphics);
    }
    catch (Exception localException)
    {
      System.out.println(new StringBuffer("drawSetting =  ").append(localException).toString());
    }
  }
  
  /**
   * cursorX picks the white row; rows are 36 pixels apart from y 135, and the arrow sits 3 pixels
   * lower than its row.
   */
  private void drawMenu(Graphics graphics)
  {
    try
    {
      EffectsRenderer.resetClip(graphics);
      for (int i = 0; i < menuItems.length; i++)
      {
        int j = i == this.cursorX ? 16777215 : 6908779;
        drawHeavyOutlinedText(graphics, menuItems[i], this.screenWidth / 2, 135 + 36 * i, 17, 0, j);
      }
      graphics.drawImage(this.menuImages[2], 75, 138 + 36 * this.cursorX, 20);
    }
    catch (Exception localException)
    {
      System.out.println(new StringBuffer("drawSetting =  ").append(localException).toString());
    }
  }
  
  /**
   * Measures with the shared static font, which right-aligned layouts such as the credits prompt
   * depend on.
   */
  public static final int stringWidth(String text)
  {
    return font.stringWidth(text);
  }
  
  /**
   * Draws the main menu first so the confirmation band overlays it; the message reads that
   * restarting will overwrite the saved record.
   */
  private void drawAskNote(Graphics graphics)
  {
    int i = 0;
    try
    {
      drawMainMenu(graphics);
      i = 1;
      EffectsRenderer.resetClip(graphics);
      int k = 0;
      graphics.setClip(0, 0, 240, 320);
      fillFrameBuffer(-1442159884);
      // Only the first 240*61 pixels of frameBuffer are read, giving a translucent band from y 104
      // to 164 because processAlpha is true.
      graphics.drawRGB(frameBuffer, 0, 240, 0, 104, 240, 61, true);
      i = 2;
      graphics.setColor(15214349);
      graphics.drawRect(-1, 104, 242, 61);
      i = 3;
      EffectsRenderer.resetClip(graphics);
      graphics.drawImage(this.bgImages[0], 0, 320 - this.bgImages[0].getHeight(), 20);
      i = 4;
      graphics.setColor(15067600);
      graphics.drawString("重新开始游戏会覆盖原有记录", getWidth() / 2, 125, 17);
      graphics.setColor(16777215);
      graphics.drawString("确定", 5, 320 - font.getHeight() - 5, 20);
      // The right label's x comes from twice the width of one sample glyph, which right-aligns a
      // two-character label 5 pixels from the edge.
      graphics.drawString("取消", 240 - font.stringWidth("刘") * 2 - 5, 320 - font.getHeight() - 5, 20);
      i = 5;
    }
    catch (Exception localException)
    {
      System.out.println(new StringBuffer("     drawAskNote er = ").append(localException).append("    , debug = ").append(i).toString());
    }
  }
  
  private void drawMainMenu(Graphics graphics)
  {
    try
    {
      graphics.setClip(0, 0, 240, 320);
      graphics.drawImage(this.frameImages[0], 0, 0, 20);
      // blinkTick cycles 0 to 14 only outside the menu, which keeps the prompt blink frozen while
      // the menu is open.
      if (!this.inMenu)
      {
        if (this.blinkTick < 14) {
          this.blinkTick += 1;
        } else {
          this.blinkTick = 0;
        }
      }
      EffectsRenderer.resetClip(graphics);
      if (this.inMenu)
      {
        EffectsRenderer.resetClip(graphics);
        fillFrameBuffer(-1442840576);
        graphics.drawRGB(frameBuffer, 0, 240, 0, 0, 240, 320, true);
        graphics.drawImage(this.menuImages[3], 120, 30, 17);
        graphics.drawImage(this.menuImages[5], 120, 231, 17);
        for (int i = 0; i < 7; i++) {
          // Each of the 7 rows copies a 15-pixel strip from menuImages[1] and places it 26 pixels
          // apart from y 52.
          EffectsRenderer.drawFrameRegion(graphics, 0, 15 * i, this.menuImages[1].getWidth(), 15, 92, 52 + i * 26, 0, this.menuImages[1]);
        }
        EffectsRenderer.resetClip(graphics);
        graphics.drawImage(this.menuImages[8], 120, 46 + this.menuCursor * 26, 17);
        // The selected row is redrawn from the highlighted strips starting at source y 106; with
        // menuCursor 2 the source is y 136 and the row lands at y 104.
        EffectsRenderer.drawFrameRegion(graphics, 0, 106 + 15 * this.menuCursor, this.menuImages[1].getWidth(), 15, 92, 52 + this.menuCursor * 26, 0, this.menuImages[1]);
      }
      EffectsRenderer.nextSequenceFrame(0, 1);
      if (!this.inMenu)
      {
        EffectsRenderer.resetClip(graphics);
        graphics.drawImage(this.menuImages[0], 120, 10, 17);
        graphics.drawImage(this.menuImages[5], 120, 182, 17);
        // Shows the prompt on 3 of every 5 ticks: remainders 0, 1 and 2.
        if (this.blinkTick % 5 <= 2)
        {
          EffectsRenderer.resetClip(graphics);
          graphics.drawImage(this.menuImages[4], 120, 278, 17);
        }
      }
      if ((this.inputReceived) && (!this.confirmed))
      {
        // damageTaken steps 0, 5, 10 and sets confirmed only once it reaches 10, so confirmation
        // lands on the second frame after input from zero.
        this.damageTaken = (this.damageTaken < 10 ? this.damageTaken + 5 : 10);
        if (this.damageTaken != 10) {
          return;
        }
        this.confirmed = true;
      }
    }
    catch (Exception localException)
    {
      System.out.println(new StringBuffer("draw main menu ex=  ").append(localException).toString());
    }
  }
  
  /**
   * Splits on '&' and keeps only pieces that end in '&': "ab&cd&e" gives {"ab", "cd"} and drops
   * "e". Consecutive '&' give empty strings, no '&' gives an empty array, and a null text is
   * caught and returns null.
   */
  public static final String[] splitString(String text)
  {
    try
    {
      int j = 0;
      int k = 0;
      Vector localVector = new Vector();
      for (int i = 0; i < text.length(); i++) {
        if (text.charAt(i) == '&')
        {
          localVector.addElement(text.substring(j, i));
          j = i + 1;
        }
      }
      String[] str = new String[localVector.size()];
      localVector.copyInto(str);
      return str;
    }
    catch (Exception localException)
    {
      System.out.println(new StringBuffer("retunStr error  = ").append(localException).toString());
    }
    return null;
  }
  
  private void drawCredits(Graphics graphics)
  {
    // creditsTimer counts up and stops at 56 once creditsY is 220 or less.
    if (this.creditsY <= 220) {
      if (this.creditsTimer++ >= 56) {
        this.creditsTimer = 56;
      }
    }
    graphics.setColor(0);
    graphics.fillRect(0, 0, 240, 320);
    EffectsRenderer.drawDrops(graphics, 2);
    EffectsRenderer.resetClip(graphics);
    graphics.setColor(16777215);
    for (int i = 0; i < GameLoader.stringsA.length; i++) {
      graphics.drawString(GameLoader.stringsA[i], this.screenWidth / 2, i * 20 + this.creditsY, 17);
    }
    // The black bars hide the top and bottom 80 rows, so scrolling lines show only between the red
    // lines at y 80 and 239.
    graphics.setColor(0);
    graphics.fillRect(0, 0, 240, 80);
    graphics.setColor(0);
    graphics.fillRect(0, 240, 240, 80);
    graphics.setColor(16711680);
    graphics.fillRect(0, 239, 240, 1);
    graphics.fillRect(0, 80, 240, 1);
    graphics.setColor(16777215);
    // animTimer2 walks blinkPattern cyclically; it is the same counter drawGrid uses for square
    // size.
    if (this.animTimer2 < blinkPattern.length - 1) {
      this.animTimer2 += 1;
    } else {
      this.animTimer2 = 0;
    }
    if (blinkPattern[this.animTimer2] == 1) {
      // Right-aligns the prompt 10 pixels from the edge using stringWidth.
      graphics.drawString(GameLoader.stringsC[25], 240 - stringWidth(GameLoader.stringsC[25]) - 10, 297, 20);
    }
  }
  
  private void drawStartScreen(Graphics graphics)
  {
    // The game scene is drawn first so the dialog image and two texts overlay it; the cursor moves
    // 30 pixels per menuCursor step.
    drawGaming(graphics);
    EffectsRenderer.resetClip(graphics);
    graphics.drawImage(this.titleImages[0], this.screenWidth / 2, this.screenHeight / 2, 3);
    graphics.setColor(16777215);
    graphics.drawString(resultTexts[3], this.screenWidth / 2, this.screenHeight / 2 - 15, 17);
    graphics.drawString(resultTexts[4], this.screenWidth / 2, this.screenHeight / 2 + 15, 17);
    graphics.drawImage(this.titleImages[1], 57, 145 + this.menuCursor * 30, 20);
  }
  
  private void drawPressAnyKey(Graphics graphics)
  {
    EffectsRenderer.resetClip(graphics);
    graphics.setColor(0);
    graphics.fillRect(0, 0, 240, 320);
    graphics.setColor(16777215);
    // Centers the "press any key to continue" message on the screen.
    graphics.drawString("按任意键继续", this.screenWidth >> 1, this.screenHeight >> 1, 17);
  }
  
  /**
   * Draws the text four times, shifted 1 pixel in each direction, in the outline color, then once
   * on top. Anchor 0 is treated as TOP|LEFT in MIDP, matching the final anchor of 20.
   */
  public static final void drawOutlinedString(Graphics graphics, String text, int x, int y, int outlineColor, int textColor)
  {
    if (text == null) {
      return;
    }
    graphics.setColor(outlineColor);
    graphics.drawString(text, x - 1, y, 0);
    graphics.drawString(text, x + 1, y, 0);
    graphics.drawString(text, x, y - 1, 0);
    graphics.drawString(text, x, y + 1, 0);
    graphics.setColor(textColor);
    graphics.drawString(text, x, y, 20);
  }
  
  public static final void fillFrameBuffer(int color)
  {
    // Only element 0 is checked, so the buffer must always hold a single color. Writing it except
    // through this method would leave stale pixels that a later call skips.
    if (frameBuffer[0] != color)
    {
      for (int i = 0; i < frameBuffer.length; i++) {
        frameBuffer[i] = color;
      }
    }
  }
  
  public final void drawCutscene(Graphics graphics)
  {
    // introPhase selects the scene; every phase ends by drawing the skip label at (200, 295).
    switch (this.introPhase)
    {
    case 0: 
      {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        EffectsRenderer.resetClip(graphics);
        int i;
        // The image slides left one pixel per introTimer tick and stops at x -120. The second
        // image rises at half speed: introTimer 60 gives x -60 and y 290.
        if ((i = -this.introTimer) <= -120) {
          i = -120;
        }
        graphics.drawImage(this.numberImages[0], i, 48, 20);
        graphics.drawImage(this.numberImages[2], 120, 320 + i / 2, 17);
        // For the first 5 ticks the whole screen is dimmed; after that only 3-pixel bands at y 48
        // and 239 remain.
        if (this.introTimer < 5)
        {
          fillFrameBuffer(-1442840576);
          graphics.drawRGB(frameBuffer, 0, 240, 0, 0, 240, 320, true);
        }
        else
        {
          fillFrameBuffer(-1442840576);
          graphics.drawRGB(frameBuffer, 0, 240, 0, 48, 240, 3, true);
          graphics.drawRGB(frameBuffer, 0, 240, 0, 239, 240, 3, true);
        }
        break;
      }
    case 1: 
      {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        EffectsRenderer.resetClip(graphics);
        int i;
        if ((i = -this.introTimer) < -120) {
          i = -120;
        }
        graphics.drawImage(this.numberImages[1], i, 48, 20);
        // Story lines start at y 310 + 25j and scroll up with introTimer, visible only inside the
        // clip from y 240 to 299.
        graphics.setClip(0, 240, 240, 60);
        graphics.setColor(16776084);
        for (int j = 0; j < GameLoader.stringsE.length; j++) {
          graphics.drawString(GameLoader.stringsE[j], 15, 310 + j * 25 - this.introTimer, 20);
        }
        EffectsRenderer.resetClip(graphics);
        if (this.introTimer < 5)
        {
          fillFrameBuffer(-1442840576);
          graphics.drawRGB(frameBuffer, 0, 240, 0, 0, 240, 320, true);
        }
        else
        {
          fillFrameBuffer(-1442840576);
          graphics.drawRGB(frameBuffer, 0, 240, 0, 48, 240, 3, true);
          graphics.drawRGB(frameBuffer, 0, 240, 0, 239, 240, 3, true);
        }
        break;
      }
    case 2: 
      // Flashes: black when cursorIndex is a multiple of 5, white otherwise.
      if (this.cursorIndex % 5 == 0) {
        graphics.setColor(0);
      } else {
        graphics.setColor(16777215);
      }
      graphics.fillRect(0, 0, 240, 320);
      break;
    case 3: 
      drawGaming(graphics);
      break;
    case 4: 
      {
        int i = 0;
        try
        {
          graphics.setColor(0);
          i = 1;
          graphics.fillRect(0, 0, 240, 320);
          i = 2;
          EffectsRenderer.resetClip(graphics);
          i = 3;
          graphics.setColor(16777215);
          i = 4;
          // Shows the centered "sixteen years later" caption on black.
          graphics.drawString("十六年后......", 120, 160, 17);
        }
        catch (Exception localException)
        {
          System.out.println(new StringBuffer("      4836  er  = ").append(localException).append("    , debug = ").append(i).toString());
        }
        break;
      }
    default: 
      break;
    }
    EffectsRenderer.resetClip(graphics);
    graphics.setColor(16777215);
    graphics.drawString("跳过", 200, 295, 20);
  }
  
  /**
   * Paints only visible pets, and expects every entry to be non-null, as resetLevelState builds
   * them.
   */
  public final void drawActors2(Graphics graphics)
  {
    if (this.pets != null) {
      for (int i = 0; i < this.pets.length; i++) {
        if (this.pets[i].visible) {
          this.pets[i].paint(graphics);
        }
      }
    }
  }
  
  public final void setState(byte state)
  {
    // With cursorIndex past fadeSteps (15 by default) the new phase starts at once with its
    // counters reset. Otherwise the state is parked in lastCommand and phase 2, the flashing
    // screen, runs instead; for example, cursorIndex 3 with state 4 gives introPhase 2 and
    // lastCommand 4.
    if (this.cursorIndex > this.fadeSteps)
    {
      this.introPhase = state;
      this.paused = true;
      this.introTimer = 0;
      this.cursorIndex = 0;
      return;
    }
    this.lastCommand = state;
    this.introPhase = 2;
  }
  
  private void drawGaming(Graphics graphics)
  {
    int i = 0;
    try
    {
      i = 2000;
      // pathBuffer must be refreshed before any culling, because drawSprites compares every
      // entry's bounds against it.
      this.pathBuffer = getPlayerBox();
      i = 2001;
      drawScene(graphics);
      i = 20022;
      i = 1;
      drawGems(graphics, this.gems);
      i = 2;
      drawEffectSet(graphics, this.activeEffects);
      drawEffectSet(graphics, this.effects3);
      drawItemSprites(graphics, this.powerups);
      i = 3;
      i = 333;
      drawBalloons(graphics, this.balloons);
      i = 3334;
      // Layers are painted back to front, so moving a call changes what covers what. gameState 0
      // uses the skillSlots list, other states draw actors and effectList, and state 2 adds pets
      // while hiding buttonsAlt, the link attack and the dialog icon.
      if (gameState != 2) {
        drawBalloons(graphics, this.buttonsAlt);
      }
      drawGemHighlights(graphics, this.gems);
      i = 4;
      i = 5;
      drawItemSprites(graphics, this.keys);
      i = 6;
      i = 17;
      if (gameState != 0) {
        drawHarmSprites(graphics);
      }
      i = 18;
      drawGemHazards(graphics, this.gems);
      i = 19;
      i = 8;
      if (gameState != 0)
      {
        drawBackdropFlash(graphics);
        drawRoomFlash(graphics, this.colorBuffer[0], 25);
      }
      drawBossEnemies(graphics, this.effects);
      i = 11;
      drawNpcs(graphics);
      i = 12;
      if (gameState == 0)
      {
        i = 121;
        drawSprites(graphics);
      }
      else
      {
        i = 122;
        drawActors(graphics);
        i = 123;
        drawEffects(graphics, this.effectList);
      }
      if (gameState == 2) {
        drawActors2(graphics);
      }
      i = 124;
      drawLeftPanel(graphics);
      i = 125;
      drawRightPanel(graphics);
      i = 126;
      drawGemSprites(graphics, this.gems);
      i = 127;
      drawGemItems(graphics, this.gems);
      i = 128;
      drawState(graphics, 0);
      drawState(graphics, 9);
      i = 129;
      drawState(graphics, 4);
      i = 130;
      drawState(graphics, 5);
      i = 131;
      drawState(graphics, 7);
      i = 132;
      drawState(graphics, 8);
      i = 13;
      drawFarBullets(graphics, this.bulletList);
      i = 14;
      drawBullets(graphics, this.bullets);
      i = 15;
      drawEffectSet(graphics, this.effects2);
      i = 16;
      drawEnemies(graphics, this.effects);
      i = 10;
      drawHud(graphics);
      i = 17;
      drawFadeBars(graphics);
      i = 21;
      i = 22;
      EffectsRenderer.drawDrops(graphics, 2);
      i = 23;
      drawDemoEffect(graphics);
      drawHint(graphics);
      EffectsRenderer.drawTrail(graphics);
      i = 24;
      i = 25;
      i = 27;
      if ((gameState != 2) && (this.player.actionState != 1)) {
        drawLinkAttack(graphics);
      }
      i = 30;
      if (gameState != 2) {
        drawDialogIcon(graphics);
      }
      i = 31;
      drawState(graphics, 2);
      i = 32;
      EffectsRenderer.drawParticles(graphics);
      i = 33;
      // In gameState 41, elapsedTime counts frames and the outlined skip label appears on every
      // fourth one.
      if (gameState == 41)
      {
        i = 34;
        this.elapsedTime += 1;
        i = 35;
        if (this.elapsedTime % 4 == 0)
        {
          i = 36;
          drawOutlinedString(graphics, "跳过", 196, 290, 16249870, 16204814);
          i = 37;
        }
      }
      i = 38;
      // Collision boxes are drawn last, and only while debugTiles is set.
      if (!debugTiles) {
        return;
      }
      i = 39;
      drawCollisionBoxes(graphics);
      i = 40;
    }
    catch (Exception localException)
    {
      System.out.println(new StringBuffer("drawGaming error").append(localException).append(" debug =  ").append(i).toString());
    }
  }
  
  public final void drawSprites(Graphics graphics)
  {
    // Reads the first playerLevel rows of skillSlots, so playerLevel must not exceed 10. Column 0
    // chooses the array (1 for actors, 2 for effectList), and column 1 is the index, so row {1, 4,
    // x} targets actors[4].
    for (int i = 0; i < this.playerLevel; i++) {
      switch (this.skillSlots[i][0])
      {
      case 1: 
        if ((this.actors[this.skillSlots[i][1]] != null) && (this.actors[this.skillSlots[i][1]].active) && (this.actors[this.skillSlots[i][1]].visible))
        {
          this.debugStep = 3;
          if ((this.actors[this.skillSlots[i][1]] instanceof Enemy))
          {
            this.debugStep = 10;
            // An Enemy is also painted when only its hit box overlaps the visible area, even if
            // its bounds do not.
            if ((rectsOverlap(this.actors[this.skillSlots[i][1]].getBounds(false), this.pathBuffer)) || (rectsOverlap(((Enemy)this.actors[this.skillSlots[i][1]]).getHitBox(), this.pathBuffer)))
            {
              this.debugStep = 4;
              this.actors[this.skillSlots[i][1]].paint(graphics);
            }
          }
          else if (rectsOverlap(this.actors[this.skillSlots[i][1]].getBounds(false), this.pathBuffer))
          {
            this.debugStep = 40;
            // Non-enemy actors are hidden while isInShop is set, even when on screen.
            if (!this.isInShop) {
              this.actors[this.skillSlots[i][1]].paint(graphics);
            }
          }
        }
        break;
      case 2: 
        if ((this.effectList[this.skillSlots[i][1]].enabled) && (this.effectList[this.skillSlots[i][1]].visible) && (rectsOverlap(this.effectList[this.skillSlots[i][1]].getBounds(false), this.pathBuffer))) {
          this.effectList[this.skillSlots[i][1]].paint(graphics);
        }
        break;
      }
    }
  }
  
  public static int frameCounter = 0;
  public static int mapOffset;
  /**
   * Draw list read by drawSprites: per row, kind in column 0 and array index in column 1.
   */
  public int[][] skillSlots = new int[10][3];
  public int playerLevel;
  private int creditsTimer;
  private int animTimer2;
  public int panelX;
  public int cameraX;
  public int cameraY;
  public int panelY;
  public int attackCooldown;
  public int menuCursor;
  public int demoStep;
  public int introTimer = 0;
  /**
   * Threshold that cursorIndex must exceed before setState applies a state directly.
   */
  public int fadeSteps = 15;
  public boolean paused;
  public int cursorIndex = 0;
  public short scrollCodeY = -1;
  public short hoverIndex = -1;
  /**
   * Top y of the first credits line; lines follow 20 pixels apart.
   */
  private short creditsY = 320;
  public static short focusY;
  public short screenWidth;
  public short screenHeight;
  public short[] itemTiles;
  public byte difficulty;
  public byte playerX;
  public String dialogText = null;
  public static byte sceneType;
  public byte[][] demoData;
  public byte[] collisionMap;
  public byte[] mapLayer;
  public byte[] objectLayer;
  /**
   * Element 0 is passed to drawRoomFlash; element 3 is set to 1 by openDialog.
   */
  public byte[] colorBuffer = new byte[4];
  public static byte gameState;
  public byte lifeCount;
  public byte bootsId;
  /**
   * Scene selector for drawCutscene, where values 0 to 4 choose a phase and any other value draws
   * only the skip label.
   */
  public byte introPhase = -1;
  public static boolean gameOver;
  public boolean musicOn = false;
  private static Font font;
  /**
   * Index 0 is always null after resetLevelState; skillSlots column 1 indexes this array.
   */
  public Actor[] actors;
  public Actor player;
  public Actor camera;
  public PlayerActor hero;
  public PlayerActor[] pets;
  public DemoNpc[] effectList;
  public GameLoader audio;
  public Effects[] effects = new Effects[20];
  public Bullet[] bullets = new Bullet[10];
  public Bullet[] bulletList = new Bullet[40];
  public Prop[] gems;
  public Prop[] keys;
  public Prop[] powerups;
  public MovingSprite[] balloons;
  public MovingSprite[] buttonsAlt;
  public Effect[] effects2 = new Effect[20];
  public Effect[] activeEffects;
  public Image[] titleImages = new Image[2];
  public Image[] bgImages = new Image[2];
  public Image[] menuImages = new Image[9];
  public Image[] effectImages = new Image[16];
  public Image[] frameImages = new Image[2];
  public Image[] numberImages = new Image[3];
  public static final String[] menuItems;
  public static final String[] resultTexts;
  public static boolean debugTiles;
  public boolean inputReceived;
  public int cursorX;
  public int debugStep;
  /**
   * Blink counter for the main-menu prompt, cycling 0 to 14.
   */
  public int blinkTick;
  public int damageTaken;
  public boolean inMenu;
  public boolean confirmed;
  /**
   * Shared ARGB overlay used with scanlength 240; full-screen overlays need at least 240*320
   * entries.
   */
  public static int[] frameBuffer;
  public byte lastCommand;
  /**
   * Visible-area rectangle from getPlayerBox, refreshed at the start of each drawGaming call.
   */
  private int[] pathBuffer;
  public int elapsedTime;
  public Effect[] effects3;
  /**
   * Per-frame on/off pattern for the credits prompt, where an entry of 1 means draw.
   */
  private static final byte[] blinkPattern;
  public boolean isInShop;
}
