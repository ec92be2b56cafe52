/*
 * Renders one frame of a 240x320 game screen: a backdrop chosen by the static gameState, either a
 * scrolling parallax backdrop or a tiled map clipped to the camera, then sprite and actor lists,
 * screen fades and bars, and a status HUD. Most sprite lists are filtered by their flags and
 * actionState and then by a rectsOverlap test against pathBuffer, so each list draws only its own
 * category. Frame-to-frame animation lives in counters on this object (tick, temp1, temp9,
 * hpRegen, barFill, bufferLevel), which each draw call advances by one step. Most drawing methods
 * catch every Exception and print it with a progress marker, so one failed layer does not stop the
 * rest of the frame.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
  extends Canvas implements Runnable
{
  /**
   * Counters and tables read by the HUD and the backdrop code below; several of these fields are
   * reused as scratch state for drawing.
   */
  public static int cursorY2 = 0;
  public static int globalCounter;
  public static byte[][] skillLevels;
  public int stateTimer;
  /**
   * Height in pixels of each black bar drawn by drawFadeBars: it grows by 4 up to 32 while opening
   * and shrinks by 8 to 0 while closing.
   */
  private int temp1;
  public int goldAmount;
  public int cameraX;
  public int cameraY;
  /**
   * Frame index into EffectsRenderer.colors for the colour-cycling flash in drawBackdropFlash.
   */
  public int tick;
  public int baseStep = 15;
  public short[] enemyHpList;
  public short[] enemyAtkList;
  public short[] colTiles;
  public short[] heightsTable;
  public short[] itemTiles;
  public short[] eventIds;
  public short mapRows;
  public short mapCols;
  public byte currentLevel;
  public byte currentScene;
  public byte currentOption;
  public String messageText = null;
  public static byte menuSelection;
  public static byte menuPage;
  public static byte menuMode;
  public byte[][] demoData;
  public byte[] collisionMap;
  public byte[] mapLayer;
  public byte[] tileFlags;
  public byte[] colorBuffer = new byte[4];
  public static byte gameState;
  public byte armIndex;
  public byte bootsId;
  public boolean animating2;
  public boolean isSaving = false;
  private static Font font;
  public Actor[] actors;
  public Actor player;
  public Actor camera;
  public PlayerActor hero;
  public Enemy[] enemies;
  public Image[] armImages = new Image[18];
  public Image[] backdropImages;
  public Image backImage;
  public static final int[] levelColorsAlt;
  public static boolean debugTiles;
  /**
   * Rectangle that the filtered draw methods pass to rectsOverlap for each sprite's border; a
   * sprite that fails the test is not drawn.
   */
  private int[] pathBuffer;
  /**
   * Set by drawPlayerSprite on each call; while it is true, drawActors skips every actor that is
   * not an Enemy.
   */
  public boolean isInShop;
  /**
   * X offset of the scrolling strip in drawRollMap; it decreases by one each frame and wraps back
   * by 250 + temp4 once it falls below -200 relative to the camera.
   */
  public int hpRegen;
  /**
   * Quarter of cameraX, recomputed each frame in drawRollMap as the parallax shift of the bottom
   * strip.
   */
  public int temp4;
  public int atkBonus;
  public int defBonus;
  public int magBonus;
  public int expBonus;

  /**
   * Picks the full-screen backdrop from gameState. States 9-20 and 25-28 draw backdropImages[0] at
   * the top-left corner (anchor 20 is Graphics.TOP | Graphics.LEFT). States 29-31 also draw
   * backdropImages[1] with its bottom edge on the screen's bottom. States 21-24 hand over to
   * drawRollScene. Any other state resets the clip and fills the whole screen with one solid
   * colour.
   */
  public final void drawBackground(Graphics g)
  {
    switch (gameState)
    {
      case 9:
      case 10:
      case 11:
      case 12:
        g.setClip(0, 0, 240, 320);
        g.drawImage(backdropImages[0], 0, 0, 20);
        return;
      case 17:
      case 18:
      case 19:
      case 20:
        g.setClip(0, 0, 240, 320);
        g.drawImage(backdropImages[0], 0, 0, 20);
        return;
      case 21:
      case 22:
      case 23:
      case 24:
        drawRollScene(g);
        return;
      case 25:
      case 26:
      case 27:
      case 28:
        g.setClip(0, 0, 240, 320);
        g.drawImage(backdropImages[0], 0, 0, 20);
        return;
      case 29:
      case 30:
      case 31:
        g.setClip(0, 0, 240, 320);
        g.drawImage(backdropImages[0], 0, 0, 20);
        g.drawImage(backdropImages[1], 0, 320 - backdropImages[1].getHeight(), 20);
        return;
    }
    EffectsRenderer.resetClip(g);
    g.setColor(1081584);
    g.fillRect(0, 0, 240, 320);
  }

  /**
   * Draws every non-null entry whose dead flag is set and whose border passes rectsOverlap against
   * pathBuffer; a null array draws nothing.
   */
  private void drawSprites(Graphics g, Sprite[] arr)
  {
    if (arr != null)
      for (int i = 0; i < arr.length; i++)
        if (arr[i] != null)
          if ((arr[i]).dead)
            if (rectsOverlap(arr[i].getBorder(),
                             pathBuffer))
              arr[i].draw(g);
  }

  /**
   * Draws flagged entries whose actionState is anything but 27; drawBossEnemies draws exactly the
   * rest, so together they draw each entry once. The entries themselves are not null-checked here,
   * so every slot must hold an object.
   */
  private void drawEnemies(Graphics g, Effects[] arr)
  {
    if (arr != null)
      for (int i = 0; i < arr.length; i++)
        if ( (arr[i]).dead)
          if ( (arr[i]).actionState != 27)
            if (rectsOverlap(arr[i].getBorder(),
                             pathBuffer))
              arr[i].draw(g);
  }

  private void drawBossEnemies(Graphics g, Effects[] arr)
  {
    if (arr != null)
      for (int i = 0; i < arr.length; i++)
        if ( (arr[i]).dead)
          if ( (arr[i]).actionState == 27)
            if (rectsOverlap(arr[i].getBorder(),
                             pathBuffer))
              arr[i].draw(g);
  }

  /**
   * Skips actionState 1 and 2 because drawItems and drawPlayerSprite draw those states, each at
   * its own point in the frame.
   */
  private void drawPickups(Graphics g, Sprite[] arr)
  {
    if (arr != null)
      for (int i = 0; i < arr.length; i++)
        if ( (arr[i]).dead)
          if ( (arr[i]).visible)
            if (rectsOverlap(arr[i].getBorder(),
                             pathBuffer))
              if ( (arr[i]).actionState != 1)
                if ( (arr[i]).actionState != 2)
                  (arr[i]).draw(g);
  }

  /**
   * Draws only visible, flagged entries in states 27, 5, 25, 28 or 24 that pass the overlap test.
   */
  private void drawSpecialSprites(Graphics g, Sprite[] arr)
  {
    if (arr != null)
      for (int i = 0; i < arr.length; i++)
        if ( (arr[i]).dead)
          if ( (arr[i]).visible)
            if (rectsOverlap(arr[i].getBorder(),
                             pathBuffer))
              if ( (arr[i]).actionState == 27 ||
                  (arr[i]).actionState == 5 || (arr[i]).actionState == 25 ||
                  (arr[i]).actionState == 28 || (arr[i]).actionState == 24)
                (arr[i]).draw(g);
  }

  /**
   * Draws the actionState 2 entries and remembers the index of the last one drawn in act; if none
   * is drawn, act stays 0 and arr[0] is the entry tested below. The whole draw loop is skipped
   * when armIndex is 4.
   */
  private void drawPlayerSprite(Graphics g, Sprite[] arr)
  {
    int act = 0;
    if (armIndex != 4)
      if (arr != null)
        for (int i = 0; i < arr.length; i++)
          if ( (arr[i]).dead)
            if ( (arr[i]).visible)
              if (rectsOverlap(arr[i].getBorder(),
                               pathBuffer))
                if ( (arr[i]).actionState == 2)
                {
                  act = i;
                  (arr[i]).draw(g);
                }
    // Only in gameState 0, when that entry is in state 2 and the hero stands at y >= 260 and x <=
    // 130, the hero is drawn here and isInShop becomes true. That hides the non-enemy actors in
    // drawActors. Every other path sets isInShop back to false.
    if (gameState == 0)
    {

      if ( (arr[act]).actionState == 2)
      {
        if (hero.y >= 260 && hero.x <= 130)
        {
          isInShop = true;
          hero.renderActor(g);
        }
        else
        {
          isInShop = false;
        }
      }
      else
      {
        isInShop = false;
      }

    }
    else
    {
      isInShop = false;
    }
  }

  /**
   * Same filter as drawPlayerSprite, but for actionState 1 entries and with no shop check.
   */
  private void drawItems(Graphics g, Sprite[] arr)
  {
    if (armIndex != 4)
      if (arr != null)
        for (int i = 0; i < arr.length; i++)
          if ( (arr[i]).dead)
            if ( (arr[i]).visible)
              if (rectsOverlap(arr[i].getBorder(),
                               pathBuffer))
                if ( (arr[i]).actionState == 1)
                  (arr[i]).draw(g);
  }

  private void drawHazards(Graphics g, Sprite[] arr)
  {
    if (arr != null)
      for (int i = 0; i < arr.length; i++)
        if ( (arr[i]).dead)
          if ( (arr[i]).visible)
            if (rectsOverlap(arr[i].getBorder(),
                             pathBuffer))
              if ( (arr[i]).actionState == 15)
                (arr[i]).draw(g);
  }

  private void drawEffects(Graphics g, DemoNpc[] arr)
  {
    if (arr != null)
      for (int i = 0; i < arr.length; i++)
        if ( (arr[i]).dead)
          if (rectsOverlap( (arr[i]).getBorder(
              false), pathBuffer))
            arr[i].paint(g);
  }

  /**
   * Uses a fixed rectangle instead of pathBuffer: its arguments are 100 less than the camera
   * position, 340 = 240 + 100 wide and 420 = 320 + 100 tall.
   */
  private void drawFarSprites(Graphics g, Sprite[] arr)
  {
    if (arr != null)
      for (int i = 0; i < arr.length; i++)
        if ( (arr[i]).dead)
          if (rectsOverlap(arr[i].getBorder(),
                           buildRect(cameraX - 100, cameraY - 100,
                                     340, 420)))
          {
            (arr[i]).draw(g);
          }
  }

  /**
   * Walks actors in array order, so later actors are drawn over earlier ones. act records how far
   * the loop got (1, 2, 3, 10, 4 or 40) and is printed if an exception ends the loop early.
   */
  private void drawActors(Graphics g)
  {
    int act = 0;
    try
    {
      act = 1;
      for (int i = 0; i < actors.length; i++)
      {
        act = 2;
        if (actors[i] != null)
        {
          if ( (actors[i]).active)
          {
            if ( (actors[i]).visible)
            {
              act = 3;
              if (actors[i] instanceof Enemy)
              {
                act = 10;
                // In gameState 2, enemies are drawn without the overlap test; otherwise an enemy
                // is drawn if either its border or its hit box passes the test.
                if (gameState == 2)
                {
                  (actors[i]).draw(g);
                }
                else if (rectsOverlap( (actors[i]).getBorder(false),
                                      pathBuffer) ||
                         rectsOverlap( ( (Enemy) actors[i]).getHitBox(),
                                      pathBuffer))
                {

                  act = 4;
                  (actors[i]).draw(g);
                }
              }
              else
              {
                if (rectsOverlap( (actors[i]).getBorder(false),
                                 pathBuffer))
                {
                  act = 40;
                  if (!isInShop)
                    (actors[i]).draw(g);
                }
              }
            }
          }
        }

      }
    }
    catch (Exception ex)
    {
      System.out.println("drawAct error  " + ex + " debug = " + act);

    }
  }

  /**
   * Passes true to getBorder, while drawActors passes false for the same kind of test.
   */
  private void drawNpcs(Graphics g)
  {
    if (enemies != null)
      for (int i = 0; i < enemies.length; i++)
        if (enemies[i] != null)
          if (enemies[i].active)
            if (enemies[i].visible)
            {
              if (rectsOverlap(enemies[i].getBorder(true),
                               pathBuffer))
              {
                enemies[i].draw(g);
              }
            }

  }

  /**
   * colorBuffer[1] selects the mode: 1 fills the screen with EffectsRenderer.colors[tick] and
   * advances tick; 2 fills it with black; any other value draws nothing.
   */
  private void drawBackdropFlash(Graphics g)
  {
    if (colorBuffer[1] == 1 || colorBuffer[1] == 2) {
      g.setClip(0, 0, 240, 320);
      if (colorBuffer[1] == 1) {
        if (tick <= EffectsRenderer.colors.length - 1) {
          g.setColor(EffectsRenderer.colors[tick]);
          g.fillRect(0, 0, 240, 320);
          tick++;
        }else{
          tick=0;

        }
      }
      else if (colorBuffer[1] == 2)
      {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
      }
    }
  }


  /**
   * Calls fadeScreen only when step is 1; isSaving is passed through as the fade's flag.
   */
  private void drawRoomFlash(Graphics g, int step, int time)
  {
    if (step == 1)
    {
      EffectsRenderer.fadeScreen(g, isSaving, time);
    }
  }

  /**
   * Parallax backdrop for the scrolling states. Layer i is tiled horizontally every enemyHpList[i]
   * pixels, starting from -(heightsTable[i] % enemyHpList[i]) so the pattern scrolls smoothly.
   * Example: heightsTable 250 and spacing 100 give a start of -50 and copies at -50, 50 and 150;
   * the loop stops at 250. A spacing of 0 throws ArithmeticException, which the catch prints.
   */
  private void drawRollMap(Graphics g)
  {
    try
    {
      switch (gameState)
      {
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 14:
        case 16:
          // Vertical shifts come from hero.y - goldAmount; layers further back use larger
          // divisors, so they move less. Example: 120 gives atk 10, def 8, mag 6, exp 6.
          atkBonus = (hero.y - goldAmount) / 12;
          defBonus = (hero.y - goldAmount) / 14;
          magBonus = (hero.y - goldAmount) / 18;
          expBonus = (hero.y - goldAmount) / 20;
          // Offset per layer: layer 0 does not move vertically, and layers 1 to 3 rise by
          // atkBonus, defBonus and magBonus.
          int[] test =
              new int[]
              {
              0, atkBonus, defBonus, magBonus};
          //大背景
          g.drawImage(backdropImages[0],
                      backdropImages[0].getWidth() * 2, 0,
                      20);
          int column = backdropImages[0].getWidth();
          int imageHeight = backdropImages[0].getHeight();
          int totalMapWidth = backdropImages[0].getWidth();
          EffectsRenderer.drawFrameRegion(g, 0, 0, column,
                                          imageHeight, totalMapWidth, 0, 1,
                                          backdropImages[0]);
          EffectsRenderer.resetClip(g);

          for (int i = 0; i < 4; i++)
          {
            enemyAtkList[i] = (short) - (heightsTable[i] % enemyHpList[i]);

            while (enemyAtkList[i] < 240)
            {

              // An itemTiles entry of -1 pins that layer at x = 0 for every pass of the loop, but
              // enemyAtkList still advances, so the loop still ends.
              if (itemTiles[i] == -1)
              {
                g.drawImage(backdropImages[i], 0,
                            colTiles[i] -
                            test[i], 20);
              }
              else
              {
                g.drawImage(backdropImages[i], enemyAtkList[i],
                            colTiles[i] -
                            test[i], 20);
              }

              enemyAtkList[i] += enemyHpList[i];
            }
          }

          EffectsRenderer.resetClip(g);
          // >> 2 divides by 4 and rounds toward negative infinity, so negative camera positions
          // still give an even shift.
          temp4 = cameraX >> 2;
          if (hpRegen - temp4 < -200)
          {
            // Wrap: temp4 is cleared so this frame draws at hpRegen itself. Example: cameraX 400
            // gives temp4 100; hpRegen -101 gives -201 < -200, so hpRegen becomes 350 and the
            // strip is drawn at 350 and 510.
            hpRegen = 250 + temp4;
            temp4 = 0;
          }
          else
          {
            hpRegen--;
          }

          for (int i = 0; i < 2; i++)
          {
            // Two copies 160 pixels apart, raised by expBonus.
            g.drawImage(backdropImages[4], i * 160 + hpRegen - temp4,
                        262 - expBonus, 20);
          }
          break;
        // Same layering as the states above, but with no vertical parallax: layers sit at
        // colTiles[i] and the strip stays at y = 262.
        case 13:
        case 15:

          //大背景
          g.drawImage(backdropImages[0],
                      backdropImages[0].getWidth() * 2, 0,
                      20);

          int column2 = backdropImages[0].getWidth();
          int imageHeight2 = backdropImages[0].getHeight();
          int totalMapWidth2 = backdropImages[0].getWidth();
          EffectsRenderer.drawFrameRegion(g, 0, 0, column2, imageHeight2,
                                          totalMapWidth2, 0, 1,
                                          backdropImages[0]);

          EffectsRenderer.resetClip(g);

          for (int i = 0; i < 4; i++)
          {
            enemyAtkList[i] = (short) -(heightsTable[i] % enemyHpList[i]);

            while (enemyAtkList[i] < 240)
            {

              if (itemTiles[i] == -1)
              {
                g.drawImage(backdropImages[i], 0, colTiles[i],
                            20);
              }
              else
              {
                g.drawImage(backdropImages[i], enemyAtkList[i],
                            colTiles[i], 20);
              }

              enemyAtkList[i] +=
                  enemyHpList[i];
            }

          }

          EffectsRenderer.resetClip(g);
          temp4 = cameraX >> 2;
          if (hpRegen - temp4 < -200)
          {
            hpRegen = 250 + temp4;
            temp4 = 0;
          }
          else
          {
            hpRegen--;
          }

          for (int i = 0; i < 2; i++)
          {
            g.drawImage(backdropImages[4], i * 160 + hpRegen - temp4,
                        262, 20);
          }

      }
    }
    catch (Exception ex)
    {
      System.out.println("   drawRollMap er = " + ex);

    }
  }

  /**
   * Converts the camera position into a range of 16-pixel tiles, clamped to the map. Each end gets
   * + 1 so that a partly visible tile at the right or bottom edge is still drawn. Example: cameraX
   * 100 gives columns 6 up to 340 / 16 + 1 = 22, or mapCols if that is smaller.
   */
  private void drawNormalMap(Graphics g)
  {

    try
    {
      drawTileMap(g,
                  cameraX / 16 < 0 ? 0 : cameraX / 16,
                  cameraY / 16 < 0 ? 0 : cameraY / 16,
                  (cameraX + 240) / 16 + 1 > mapCols ? mapCols :
                  (cameraX + 240) / 16 + 1,
                  (cameraY + 320) / 16 + 1 > mapRows ? mapRows :
                  (cameraY + 320) / 16 + 1);

    }
    catch (Exception ex)
    {
      System.out.println("     drawNormalMap er = " + ex);

    }

  }

  /**
   * Draws tiles in rows [map_y1, map_y2) and columns [map_x1, map_x2), placed relative to the
   * camera. Ranges outside the map are refused without drawing anything. debug records the last
   * step reached, for the error print.
   */
  private void drawTileMap(Graphics g, int map_x1, int map_y1, int map_x2,
                           int map_y2)
  {

    int debug = 0;
    try
    {
      if (map_x1 < 0 || map_x2 > mapCols || map_y1 < 0 || map_y2 > mapRows)
      {
        return;
      }
      for (int i = map_y1; i < map_y2; i++)
      {
        int worldRenderY = i * 16 - cameraY;
        for (int j = map_x1; j < map_x2; j++)
        {
          int worldRenderX = j * 16 - cameraX;
          debug = 1;
          // eventIds is row-major with mapCols tiles per row. Its value v selects the pair
          // mapLayer[2*(|v|-1)] (tile layer) and mapLayer[2*(|v|-1)+1] (debug type). v must be
          // non-zero, because 0 would read mapLayer[-2] and throw, and the catch would end the
          // whole map draw.
          short index = eventIds[ (i * mapCols + j)];

          debug = 2;
          // The sign of the event id carries over to the layer value; drawTileAt draws a negative
          // value with the flipped transform.
          int layer = index >= 0 ? mapLayer[ (index - 1) << 1] :
                      -mapLayer[ (absolute(index) - 1) << 1];
          debug = 3;
          // Uses the non-short-circuit & operator, so both conditions are always evaluated. A zero
          // layer, or a positive layer at or above collisionMap.length, draws nothing.
          if ( (absolute(layer) < collisionMap.length) &
              (layer != 0))
          {
            debug = 4;
            drawTileAt(g, layer, worldRenderX, worldRenderY);
          }
          else if (layer <= -collisionMap.length)
          { //绘制overlay
            // Large negative layers select a two-tile overlay from demoData, with the second tile
            // drawn over the first. Example: collisionMap.length 100 and layer -120 give idx 7.
            int idx = 127 - absolute(layer);
            debug = 5;
            drawTileAt(g, demoData[idx][0], worldRenderX, worldRenderY);
            debug = 6;
            drawTileAt(g, demoData[idx][1], worldRenderX, worldRenderY);

          }
          // Debug view: tints each tile by the odd mapLayer entry of its pair; values not listed
          // in the switch are left untinted.
          if (debugTiles)
          {
            short p2 = eventIds[ (i * mapCols + j)];

            switch (mapLayer[ (absolute(p2) - 1) << 1 | 1])
            {
              case -1:
                g.setColor(0xff, 0, 0);
                g.fillRect(worldRenderX, worldRenderY, 16, 16);
                break;
              case -2:
                g.setColor(0, 0xff, 0);
                g.fillRect(worldRenderX, worldRenderY, 16, 16);
                break;
              case 1:
                g.setColor(0, 0xff, 0xff);
                g.fillRect(worldRenderX, worldRenderY, 16, 16);
                break;
              case 2:
                g.setColor(0, 0, 0xff);
                g.fillRect(worldRenderX, worldRenderY, 16, 16);
                break;
              case 4:
                g.setColor(0x30, 0xac, 0x30);
                g.fillRect(worldRenderX, worldRenderY, 16, 16);
                break;
              case 5:
                g.setColor(0xff, 0xff, 0xff);
                g.fillRect(worldRenderX, worldRenderY, 16, 16);
                break;
              case -5:
                g.setColor(0xff, 0, 0xff);
                g.fillRect(worldRenderX, worldRenderY, 16, 16);
                break;
              case -6:
                g.setColor(0xc2, 0x67, 0xb7);
                g.fillRect(worldRenderX, worldRenderY, 16, 16);
                break;
            }
          }

        }
      }
    }
    catch (Exception ex)
    {
      System.out.println("  drawMeta er = " + ex + "   , " + "debug = " + debug);
    }

  }

  /**
   * collisionMap maps a tile index to a 1-based cell in backImage, a sheet bootsId tiles wide made
   * of 16x16 cells. Example: bootsId 8 and a cell value of 11 give cell 10, which is column 2, row
   * 1, so the source is (32, 16). Positive indices use transform 0.
   */
  private void drawTileAt(Graphics g,
                          int tileIndex, int worldX, int worldY)
  {
    int srcX = 0;
    int srcY = 0;
    if (tileIndex > 0)
    {
      EffectsRenderer.drawFrameRegion(g,
                                      (collisionMap[tileIndex] - 1) % bootsId * 16,
                                      (collisionMap[tileIndex] - 1) / bootsId * 16,
                                      16, 16, worldX, worldY, 0,
                                      backImage);
      return;
    }
    // negative indices are drawn with the flipped transform
    EffectsRenderer.drawFrameRegion(g,
                                    (collisionMap[absolute(tileIndex)] - 1) % bootsId * 16,
                                    (collisionMap[absolute(tileIndex)] - 1) / bootsId * 16,
                                    16, 16, worldX, worldY, 1,
                                    backImage);
  }


  /**
   * Only active when armIndex is 8 or 9. Opening adds 4 per frame from 0 up to 32, which takes 8
   * frames. Once animating2 is set, the bars shrink by 8 per frame, and reaching exactly 0 calls
   * returnToMenu(0). Both step sizes only land exactly on 32 and 0 if temp1 starts at a multiple
   * of 4.
   */
  private void drawFadeBars(Graphics g)
  {
    if (armIndex == 8||armIndex==9)
    {
      g.setClip(0, 0, 240, 320);
      g.setColor(0);
      g.fillRect(0, 0, 240, temp1);
      g.fillRect(0, 320 - temp1, 240, temp1);

      if (animating2)
      {
        if (temp1 == 0)
        {
          returnToMenu( (byte) 0);
          return;
        }
        temp1 -= 8;
      }
      if (temp1 == 32)
        return;

      if (!animating2)
      {
        temp1 += 4;
      }
    }
  }

  /**
   * Nothing is drawn unless camera.codes exists and its first code is 0x68 or 0x69. The two codes
   * pass opposite flags to a 25-step fadeScreen.
   */
  private void drawDialogIcon(Graphics g)
  {
    if (camera.codes == null)
      return;
    if (camera.codes[0] == 0x68||camera.codes[0] == 0x69) //fade
    {
      EffectsRenderer.fadeScreen(g, camera.codes[0] == 0x68, 25);
    }

  }

  /**
   * Upper bound for effectPage is 15, the length of the local cmd array minus one.
   */
  public int effectPage;
  /**
   * Open/close counter for drawDemoEffect: it rises by 6 from 0 to 30, then falls by 10 (30, 20,
   * 10, 0) before returnToMenu(0).
   */
  public int temp9;

  private void drawDemoEffect(Graphics g)
  {
    int debugRun = 0;
    try
    {
      // gameState 0x2c runs only the counter, and only when armIndex is 4. Other states continue
      // only when armIndex is 4 or 5.
      if (gameState == 2 || gameState == 0)
        return;
      if (gameState == 0x2c)
      {
        if (armIndex == 4)
        {
          if (animating2)
          {
            if (temp9 == 0)
            {
              returnToMenu( (byte) 0);
              return;
            }
            temp9 -= 10;
          }
          if (temp9 == 30)
            return;

          if (!animating2)
          {
            temp9 += 6;
          }
        }
        return;
      }
      else if (armIndex != 4&&armIndex != 5)
        return;
      g.setColor(0xffffff);

      g.setClip(0, 0, 240, 320);
      if (isDebugMode())
      {
        if (gameState != 0x04)
        {
          // effectPage advances one step per frame while the player is on the last frame of its
          // frame set, its first code is 100 and pauseTicks is at most 20. It stops at 15.
          if (player.frameIndex == GameLoader.personFrames[player.personIndex].length - 1) {
            byte[] cmd=new byte[]{1,0,(byte)1,0,(byte)1,0,(byte)1,0,(byte)1,0,(byte)1,0,(byte)1,0,(byte)1,0};
            if (player.codes[0]==(100))
            {
	             if(player.pauseTicks<=20)
	             {
		            if (effectPage < cmd.length-1)
		            {
		              effectPage++;
		            }else{
		            	effectPage=cmd.length-1;
		            }
	             }
            }

          }
        }
      }
      if (animating2)
      {
        if (temp9 == 0)
        {
          returnToMenu( (byte) 0);
          return;
        }
        temp9 -= 10;
      }
      if (temp9 == 30)
        return;

      if (!animating2)
      {
        temp9 += 6;
      }

    }
    catch (Exception ex)
    {
      System.out.println("drawDemoEffect error =  " + ex +
                         "debug = " + debugRun);
    }

  }


  /**
   * Index into levelColorsAlt; drawHud advances it once per frame until it reaches the last entry,
   * where it stays.
   */
  public static int colorIndex;


  /**
   * Gradual heal: while damagePending is not -1, it rises by 2 each frame and HP gains 2. Once it
   * reaches damageBase, HP is set to damageBase + damageBonus and damagePending goes back to -1.
   */
  public static short damageBase;
  public static short damagePending;
  public static short damageBonus;

  /**
   * Draws the status HUD, except in gameState 2. Besides drawing, it advances the HUD animations
   * and changes player stats: mana regeneration while charging, and the gradual heal. Each bar
   * below is scaled by value * length / max, so a max of 0 throws, and the catch prints the last
   * debug marker.
   */
  private void drawHud(Graphics g)
  {
    int debug = 0;
    try
    {

      if (gameState == 2)
      {
        return;
      }
      g.setFont(font);
      EffectsRenderer.resetClip(g);
      EffectsRenderer.drawFrameRegion(g, 0, 0, 147, 64, 0, 0, 0,
                                      armImages[0]);
      EffectsRenderer.drawFrameRegion(g, 0, 64, 79, 11, barFill + 64, 12, 0,
                                      armImages[0]);

      EffectsRenderer.drawNumber(g, armImages[6], 60, 4, 4, 6,
                                 player.stats[7].value,
                                 1);

      // barFill widens the frame by one pixel per frame until it matches UpgradeScene.bonus. Each
      // step also adds 1 to PlayerActor.baseY, which scales the HP bar below.
      for (int i = 0; i < barFill; i++)
      {
        EffectsRenderer.drawFrameRegion(g, 84, 7, 1, 11, 85 + i, 7, 0,
                                        armImages[0]);

      }
      if (barFill < UpgradeScene.bonus)
      {
        barFill++;
        PlayerActor.baseY++;
      }
      EffectsRenderer.resetClip(g);

      debug = 1;
      if (PlayerActor.currentProjectile != -1)
      {
        EffectsRenderer.drawNumber(g, armImages[8], 217, 296,
                                   armImages[8].getWidth() / 10,
                                   armImages[8].getHeight(),
                                   PlayerActor.ammoTotals[PlayerActor.
                                   currentProjectile],
                                   3);
      }

      // Reset to 50 on every call, so the two icon-and-number pairs always sit at x = 190 and x =
      // 180.
      musicVolume = 50;

      EffectsRenderer.nextSequenceFrame(4, 4);
      EffectsRenderer.drawAnimFrame(g, 240-musicVolume, 3, 4,
                     4);
      EffectsRenderer.drawNumber(g, armImages[4],
                                 240 - musicVolume + 30, 7,
                                 7, 8,
                                 player.stats[6].value, 1);

      EffectsRenderer.nextSequenceFrame(5, 5);
      EffectsRenderer.drawAnimFrame(g, 240-musicVolume - 10, 20, 5,
                     5);
      EffectsRenderer.drawNumber(g, armImages[4],
                                 240 - musicVolume + 30, 33,
                                 7, 8,
                                 player.stats[20].value, 1);

      int oldDamageValue = 0;
      int s2 = 0;
      int bonusLevel = 0;
      EffectsRenderer.resetClip(g);

      // tmp11 is the empty part of the HP bar in pixels. Example: baseY 90, HP 50 of 100 gives 90
      // - 45 = 45, so the clip is 45 + barFill wide.
      int tmp11 = PlayerActor.baseY - player.stats[0].value *
                  PlayerActor.baseY /
                  player.stats[0].max;
      debug = 3;
      g.setColor(0);
      g.setClip(50, 14, 90 + barFill - tmp11, 8);
      EffectsRenderer.drawFramePart(g, 0, 0, 44, 8, 62, 14, 0, armImages[16]);
      EffectsRenderer.drawFramePart(g, 0, 8, 76, 8, 64 + barFill, 14, 0,
                                    armImages[16]);
      EffectsRenderer.resetClip(g);

      int mpValue = 0;
      int mpLevelValue = 11;
      int namanRate = 0;
      int naman = 0;
      debug = 4;
      // While charging, bufferLevel cycles 0 to 100, and at 0 and 50 mana gains 1% of its max,
      // capped at max. That is two gains every 101 frames; with max 300, each gain is 3.
      if (hero.ghost.charging)
      {
        if (bufferLevel == 100)
          bufferLevel = 0;
        else
          bufferLevel++;
        if (bufferLevel%50 == 0)
        {
          if (player.stats[1].value + player.stats[1].max/100
              <= player.stats[1].max)
            player.stats[1].value += player.stats[1].max/100;
          else
            player.stats[1].value = player.stats[1].max;
        }
      }
      EffectsRenderer.resetClip(g);

      int tmp16;
      // The mana bar is up to 82 pixels wide. Example: 41 of 100 gives 3362 / 100 = 33. When full,
      // barFrame alternates between the two halves of armImages[3] every frame to make it flash.
      if ( (tmp16 = player.stats[1].value * 82 / player.stats[1].max) > 0)
      {
        if (player.stats[1].value >= player.stats[1].max)
        {
          barFrame = barFrame >= 1 ? 0 : barFrame + 1;
          EffectsRenderer.drawFrameRegion(g, 0, barFrame * (armImages[3].getHeight()/2),
                          armImages[3].getWidth(),
                          armImages[3].getHeight()/2,
                          62, 24, 1, armImages[3]);
        }
        else{
        EffectsRenderer.drawTiledImage(g, 62, 24, tmp16, armImages[3].getHeight()/2, 0,
                       armImages[3]);
        }
      }

      if (colorIndex >= levelColorsAlt.length - 1)
      {
        colorIndex = levelColorsAlt.length - 1;

      }
      else
      {
        colorIndex++;
      }
      debug = 13;
      g.setColor(levelColorsAlt[colorIndex]);

      debug = 10;
      // Example: damagePending 0 and damageBase 10 give +2 HP on four frames (pending 2, 4, 6, 8);
      // on the fifth frame pending reaches 10 and HP is set to 10 + damageBonus. Both paths are
      // then capped at max HP.
      if (damagePending != -1)
      {
        if ( (damagePending += 2) < damageBase)
        {
          player.stats[0].value += 2;
        }
        else
        {
          debug = 11;
          player.stats[0].value = (short) (damageBase + damageBonus);
          damagePending = -1;
        }
        debug = 12;
        if (player.stats[0].value >= player.stats[0].max)
          player.stats[0].value = player.stats[0].max;
      }

      int magicValue = 5;
      debug = 6;

      EffectsRenderer.resetClip(g);
      g.drawImage(armImages[17], 77, 300, 20);
      g.drawImage(armImages[5], 0, 320 - armImages[5].getHeight(), 20);
      // The experience bar width is stats[5] scaled against the threshold for the current level,
      // stats[7]. Example: an image 120 wide, 30 of 100 gives 36 pixels.
      if (player.stats[5].value > 0)
      {
        debug = 7;
        int v = player.stats[5].value * armImages[1].getWidth() /
                PlayerActor.levelThresholds[player.stats[7].value];
        debug = 8;
        EffectsRenderer.drawFrameRegion(g,
                        0, 0, v, armImages[1].getHeight(),
                        57,
                        319 - armImages[1].getHeight(),
                        0, armImages[1]);
        debug = 9;
      }

      drawBlood(g);
    }
    catch (Exception ex1)
    {
      System.out.println("------------->ex1=  " + ex1 + " debug= " + debug);

    }
  }

  /**
   * Which half of armImages[3] the full mana bar shows this frame: 0 or 1.
   */
  public static int barFrame;

  public static byte musicVolume;
  /**
   * Current extra width of the HUD frame in pixels; it grows toward UpgradeScene.bonus.
   */
  public static int barFill;
  /**
   * Frame counter for mana regeneration while charging, cycling from 0 to 100.
   */
  public int bufferLevel;


}
