package unnamed;

public final class GameEngine
   implements Tickable, Drawable, ViewMetrics {

   /*
    * statusLabelIds: 29 ids, one per slot bit 0..28; lowestBit, bitMask and selectFirstFlag use the same bound.
    */
   static int flags1;
   private static int pendingArg;
   /*
    * Popup height is 25 + slideOffset, so starting at -25 gives a height of 0.
    */
   /*
    * scrollY2: -29 is the fully hidden position of the slot menu; handleInput slides it between here and 0.
    */
   private static int pressedKey;
   private static boolean needsRefresh;
   private static boolean pendingClear;

   private static int toSpriteId(int code) {
      // Integer.MIN_VALUE is the no-sprite result for -1, 0, 4, 9, 11 and any code outside 1..22.
      switch (code) {
         case -1:
            return Integer.MIN_VALUE;
         case 0:
         case 4:
         case 9:
         case 11:
         default:
            return Integer.MIN_VALUE;
         case 1:
            return 248;
         case 2:
            return 250;
         case 3:
            return 249;
         case 5:
            return 251;
         case 6:
            return 252;
         case 7:
            return 253;
         case 8:
            return 254;
         case 10:
            return 446;
         case 12:
            return 256;
         case 13:
            return 257;
         case 14:
            return 258;
         case 15:
            return 259;
         case 16:
            return 260;
         case 17:
            return 261;
         case 18:
            return 262;
         case 19:
            return 263;
         case 20:
            return 264;
         case 21:
            return 265;
         case 22:
            return 255;
      }
   }

   private static void updateAction() {
      disableFlag(1);
      enableFlag(pendingState);
      // Only kind-1 pages carry a choice. pendingArg 1 takes the first branch of each action type,
      // and anything else takes the second.
      if(altFlag == 1) {
         switch(scrollOffset) {
         case 1:
            if(pendingArg == 1) {
               setActiveState(2, getRangeLow(lineStart), 1);
            } else {
               setActiveState(2, getRangeLow(lineStart), 3);
            }

            return;
         case 2:
            if(pendingArg == 1) {
               advanceFrame();
               soundDirty = true;
               restartStage(currentLevel);
            } else {
               setState(23);
            }
         default:
         }
      }
   }

   static void showTextAt(int id, int arg) {
      RenderTarget text = TextRenderer.getText(id, null);
      int value = arg;
      int one = 1;
      RenderTarget copy = text;
      showPage(text, 1, value, 0);
   }

   private static void showText(RenderTarget text) {
      int minimum = Integer.MIN_VALUE;
      int one = 1;
      RenderTarget copy = text;
      showPage(text, 1, minimum, 0);
   }

   static void showAction(int textId, int region, int id, int kind, int action) {
      scrollOffset = action;
      RenderTarget text = null;
      if(textId == 106) {
         // Ids 106 and 117 get a second text appended; all other ids load alone.
         text = TextRenderer.getText(textId, null).concat(TextRenderer.getText(630, null));
      } else if(textId == 117) {
         text = TextRenderer.getText(textId, null).concat(TextRenderer.getText(631, null));
      }

      if(text == null) {
         text = TextRenderer.getText(textId, null);
      }
      showPage(text, region, id, kind);
   }

   static void showBuffer(RenderTarget text, int ignored, int id) {
      showPage(text, 1, id, 0);
   }

   private static void showPage(RenderTarget page, int region, int id, int kind) {
      resetInput(0);
      actionLocked = false;
      disableFlag(2);
      enableFlag(1);
      altFlag = kind;

      // Kinds 0 and 1 choose the keys that page up and down; other kinds keep the previous masks.
      switch(kind) {
      case 0:
         if(region == 1) {
            upKeyMask = 32;
            downKeyMask = 2048;
         } else {
            upKeyMask = 4144;
            downKeyMask = 2048;
         }
         break;
      case 1:
         upKeyMask = 32;
         downKeyMask = 8912960;
      }

      if(region == 1) {
         selectedId = id;
         int width = LayoutMetrics.pageWidth;
         int height = LayoutMetrics.pageHeight;
         // An id other than the sentinel reserves room for a header line in the other font, plus 5
         // px.
         if(selectedId != Integer.MIN_VALUE) {
            TextRenderer.setFont(canvasHandle);
            height -= TextRenderer.getLineHeight() + 5;
         }
         TextRenderer.setFont(loadedImage);
         int lineHeight = TextRenderer.getLineHeight();
         textBuffer = page;
         short count;
         // Element 0 of the wrapped table is the line count. One line of height is held back, so a
         // height of 200 with 20 px lines gives (200 - 20) / 20 = 9 lines per page, and 20 lines
         // make (20 + 9 - 1) / 9 = 3 pages.
         pageSize = Math.min(count = (lineWidths = TextRenderer.wrapText(page, width))[0], (height - lineHeight) / lineHeight);
         itemCount = (count + pageSize - 1) / pageSize;
         cursorIndex = 0;
         lastInput = 1;
      } else {
         int textWidth;
         int maxHeight;
         RenderTarget target;
         if(region == 0) {
            // 52 px are taken from the width when the slot maps to an icon.
            textWidth = LayoutMetrics.topWidth - 4 - (mapCode(inputModeA) != Integer.MIN_VALUE?52:0);
            maxHeight = LayoutMetrics.topHeight - 10;
            topTitle = page;
            target = page;
         } else {
            textWidth = LayoutMetrics.bottomWidth - 4 - (mapCode(bottomSlot) != Integer.MIN_VALUE?52:0);
            maxHeight = LayoutMetrics.bottomHeight - 10;
            bottomText = page;
            target = page;
         }

         TextRenderer.setFont(loadedImage);
         int lineH = TextRenderer.getLineHeight();
         short[] widths = TextRenderer.wrapText(target, textWidth);
         TextRenderer.setFont(canvasHandle);
         int headerH = TextRenderer.getLineHeight();
         if(region == 0) {
            frameIds = widths;
         } else {
            bottomItems = widths;
         }

         short count = widths[0];
         int perPage = 0;
         int pages = 0;
         // Empty text leaves zero pages and skips the division, which would otherwise divide by
         // zero.
         if(count > 0) {
            perPage = Math.min(count, (maxHeight - headerH) / lineH);
            pages = (count + perPage - 1) / perPage;
         }

         // Only regions 0 and 2 keep paging state; any other region still stores its text and line
         // table.
         if(region == 0) {
            topPageSize = perPage;
            subCursor = 0;
            subCount = pages;
         } else if(region == 2) {
            bottomPageSize = perPage;
            altCursor = 0;
            altCount = pages;
         }

         lastInput = region;
      }

   }

   /**
    * pendingArg is recorded only for kind-1 pages, matching the check in updateAction.
    */
   private static void setPendingArg(int value) {
      if(altFlag == 1) {
         pendingArg = value;
      }

   }

   private static void showCounter(int textId, int current, int total) {
      RenderTarget text = new RenderTarget(50, 0);
      RenderTarget temp = new RenderTarget();
      TextRenderer.getText(textId, temp);
      text.append(temp);
      text.append(" ");
      text.append(current);
      text.append(" / ");
      text.append(total);
      RenderTarget result = text;
      enableFlag(12);
      detailLabel = result;
      scrollTimer = 1;
   }

   private static void drawPopup(CanvasPainter painter) {
      // showCounter sets scrollTimer to 1; while it is 0, nothing is drawn.
      if(scrollTimer != 0) {
         int popupW = TextRenderer.getTextWidth(detailLabel) + 8;
         // Shift binds looser than minus, so x is (screenWidth - popupW) / 2. A 100 px label on a
         // 240 px screen gives popupW 108 and x 66.
         drawTintedBar(painter, -1610612736, Canvas2.screenWidth - popupW >> 1, 0, popupW, 25 + slideOffset);
         painter.setThickness(0);
         painter.fillRect(Canvas2.screenWidth - popupW >> 1, 0, popupW, 25 + slideOffset);
         TextRenderer.drawText(detailLabel, Canvas2.screenWidth >> 1, 5 + slideOffset + TextRenderer.getLineHeight(), 33);
      }

   }

   // Picks the first set bit of hasDetail, wrapping over the 29 item slots
   private static void selectFirstFlag() {
      int bit = 0;

      // Ends only when hasDetail has at least one bit in 0..28, which callers must ensure. Both
      // callers skip the call when hasDetail is 0.
      while(true) {
         if((hasDetail & 1 << bit) != 0) {
            slideMax = bit;
            TextRenderer.getText(statusLabelIds[slideMax], titleText);
            return;
         }

         bit = (bit + 1) % 29;
      }
   }

   static void setDetail(int textId, int flag) {
      if(flag == 0) {
         // A zero flag suppresses the text, so detailText stays null and no slot is selected.
         textId = -1;
      }

      detailText = null;
      hasDetail = flag;
      if(textId != -1) {
         TextRenderer.getText(textId, detailText = new RenderTarget());
         if(hasDetail != 0) {
            selectFirstFlag();
         }
      }

   }

   static void setDetailText(RenderTarget text, int flag) {
      detailText = null;
      hasDetail = flag;
      if(text != null) {
         detailText = text;
         if(hasDetail != 0) {
            selectFirstFlag();
         }
      }

   }

   private static void handleInput() {
      if(eventX != 1 && eventX != 2) {
         // scrollRowOffset steps by 4 toward 13 in modes 1 and 2 and back toward 0 otherwise. It
         // overshoots to 16 (0, 4, 8, 12, 16).
         if(scrollRowOffset > 0) {
            scrollRowOffset -= 4;
         }
      } else if(scrollRowOffset < 13) {
         scrollRowOffset += 4;
      }

      if(!paletteDirty) {
         if(isPressed(8912960)) {
            disableFlag(12);
            disableFlag(2);
            enableFlag(3);
         } else if(isPressed(32)) {
            disableFlag(12);
            disableFlag(2);
            enableFlag(4);
         } else if(detailText != null && hasDetail != 0 && (player.flags & 256) == 0) {
            if(isReleased(4112) && opponent != null && opponent.kind != 12 && player.state != 3 && player.state != 6) {
               if(player.state != 4 && player.state != 5 && player.state != 7) {
                  player.handleCommand(slideMax);
               }
            }

            if(isPressed(128)) {
               if(opponent != null && opponent.kind == 12 && opponent.state != 13) {
                  int i;
                  // Searches forward from the entry after frameSkip, wrapping around. When i equals
                  // the length, it revisits frameSkip itself. If every entry is -1, frameSkip stays
                  // put and no detail is set.
                  for(i = 1; i <= topIndices.length; ++i) {
                     if(topIndices[(frameSkip + i) % topIndices.length] != -1) {
                        frameSkip = (frameSkip + i) % topIndices.length;
                        break;
                     }
                  }

                  if(topIndices[frameSkip] != -1) {
                     setDetailText(opponent.encounterTrack(), 1 << topIndices[frameSkip]);
                  }
               }
            }
         }

         switch(slideAction) {
         case 1:
            // Slide-in: scrollY2 climbs by 11 from -29 (-18, -7, 4), and the first non-negative
            // value is clamped to 0 on the next tick, which opens state 2.
            if(scrollY2 < 0) {
               scrollY2 += 11;
            } else {
               scrollY2 = 0;
               changeState(2);
            }

            if(isReleased(131072)) {
               changeState(3);
               return;
            }
            break;
         case 2:
            if(isReleased(131072)) {
               changeState(3);
               return;
            }
            break;
         case 3:
            // State 3 lasts one tick; after the action has run, the menu falls back to open.
            changeState(2);
            break;
         case 4:
            // Slide-out: from 0 it falls to -11, -22 and -33, is then clamped to -29, and the menu
            // returns to idle.
            if(scrollY2 > -29) {
               scrollY2 -= 11;
               return;
            }

            scrollY2 = -29;
            changeState(0);
            // A slot queued while this one was open becomes the new selection and starts sliding
            // in at once.
            if(lastSelected != -1) {
               changeState(1);
               selectedIndex = lastSelected;
               lastSelected = -1;
               return;
            }
         }
      }

   }

   private static void resetSelection() {
      selectedIndex = -1;
      mask = 0;
      lastSelected = -1;
      slideAction = 0;
      scrollY2 = -29;
   }

   private static boolean isAllowed(int bit) {
      if((difficulty & 1 << bit) != 0) {
         return true;
      } else {
         return false;
      }
   }

   static void handleSlot(int slot, int action, int level) {
      if(action == 1) {
         // Only slots whose bit is set in difficulty may open; the initial 31 allows slots 0 to 4.
         if((difficulty & 1 << slot) == 0) {
            return;
         }

         if(slideAction == 0) {
            changeState(1);
            selectedIndex = slot;
            lastSelected = -1;
            mask = level;
            return;
         }

         // While a slot is open, a different slot is queued only if its level is at least the
         // current mask, so a lower-level request cannot displace a higher one.
         if(selectedIndex != slot && lastSelected != slot && mask <= level) {
            changeState(4);
            lastSelected = slot;
            mask = level;
            return;
         }
      } else {
         // Any other action releases the slot: it closes the slot if shown and drops it from the
         // queue.
         if(selectedIndex == slot && slideAction != 0) {
            mask = 0;
            changeState(4);
         }

         if(lastSelected == slot) {
            lastSelected = -1;
         }
      }

   }

   private static void changeState(int mode) {
      slideAction = mode;
      // Entering state 3 fires the selected slot's action. Slots 0 and 3 then release themselves
      // through handleSlot, which moves the menu to state 4 before this call returns. The other
      // slots stay in 3 until handleInput moves them back.
      if(mode == 3) {
         switch(selectedIndex) {
         case 0:
            addActiveKey(64);
            useItem(2);
            handleSlot(0, 2, 3);
            return;
         case 1:
            if(!player.isBuilding() && !player.isReloading()) {
               addActiveKey(128);
               useItem(4);
            }
            break;
         case 2:
            addActiveKey(4096);
            setMode(3);
            return;
         case 3:
            setMode(0);
            handleSlot(3, 2, 3);
            return;
         case 4:
            if(!player.isBuilding() && !player.isReloading()) {
               player.launchMissile();
               return;
            }
         }
      }

   }

   private static boolean hasFlag(int bit) {
      if((pendingPhase & 1 << bit) != 0) {
         return true;
      } else {
         return false;
      }
   }

   private static boolean hasItemFlag(int bit) {
      if((player.intStats[10] & 1 << bit) != 0) {
         return true;
      } else {
         return false;
      }
   }

   static int lowestBit(int value) {
      // Integer.MIN_VALUE is returned when no bit in 0..28 is set.
      for(int bit = 0; bit < 29; ++bit) {
         if((value & 1 << bit) != 0) {
            return bit;
         }
      }

      return Integer.MIN_VALUE;
   }

   static int bitMask(int index) {
      // Indices of 29 and above give Integer.MIN_VALUE, which as a mask is bit 31 alone and never
      // matches a slot.
      if(index < 29) {
         return 1 << index;
      } else {
         return Integer.MIN_VALUE;
      }
   }

   private static void clearFlag(int bit) {
      idleCounter &= ~(1 << bit);
   }

   // Text wider than the row scrolls as a looping marquee drawn twice inside a clip
   private static void drawTextRow(CanvasPainter painter, RenderTarget text, int x, int y, int startX, int endX, Object font, int align) {
      TextRenderer.setFont(font);
      // The marquee offsets are static and shared by every call, so only one row at a time may
      // scroll. drawMenu sends only the highlighted row through here.
      lastLatch = -TextRenderer.getTextWidth(text);
      // Text narrower than endX is drawn once without scrolling.
      if(TextRenderer.getTextWidth(text) < endX) {
         TextRenderer.drawText(text, x, y, align);
      } else {
         if(keyLatch == 0) {
            // Two copies of the text leapfrog each other. The second starts one text width plus 40
            // px behind the first, so a width of 100 puts holdTicks at 140 while keyLatch is 0.
            holdTicks = keyLatch - lastLatch + 40;
         }

         // Each copy moves 2 px left per call. Once it is fully past the left edge (offset below
         // minus the width), it is placed width + 40 px after the other copy, so the gap stays
         // constant.
         if(keyLatch > lastLatch) {
            keyLatch -= 2;
         } else {
            keyLatch = holdTicks - lastLatch + 40;
         }

         if(holdTicks > lastLatch) {
            holdTicks -= 2;
         } else {
            holdTicks = keyLatch - lastLatch + 40;
         }

         // The painter is narrowed to the row span for the two copies, then restored from the
         // saved values.
         int[] saved;
         (saved = new int[4])[0] = painter.getOffsetX();
         saved[1] = painter.getOffsetY();
         saved[2] = painter.getHeight();
         saved[3] = painter.getWidth();
         painter.blitTo(startX, 0, endX - startX, Canvas2.screenHeight);
         TextRenderer.drawText(text, startX + keyLatch, y, 4);
         TextRenderer.drawText(text, startX + holdTicks, y, 4);
         painter.blitTo(saved[0], saved[1], saved[2], saved[3]);
      }

   }

   private static void drawMenu(CanvasPainter painter) {
      TextRenderer.setFont(canvasHandle);
      int rightX = Canvas2.screenWidth - 7;
      originX2 = Canvas2.screenWidth >> 1;
      // The nested assignment leaves originY2 at 20 plus the frame height.
      originY2 = (originY2 = 18 + sprites[15].getFrameHeight(2)) + 2;
      drawSlot(304 + hitCount, originX2, originY2, 1);
      int valueX = rightX - sprites[15].getFrameWidth(13);
      int rowBottom = originY2 + 13;
      int screenH = ScreenMetrics.contentBottom;
      originY2 += 32;
      Sprite2 sprite;
      int gap = (sprite = sprites[15]).getFrameWidth(10);
      int iconW = sprite.getFrameWidth(26);
      Sprite2.bindPainter(painter);
      TextRenderer.setFont(canvasHandle);
      drawTintedBar(painter, -1425931774, 4, originY2 - 3, rightX, frameIndex - 3);
      drawSlot(430, 11, originY2 - 1, 4);
      originX2 += iconW << 1;
      int shown = 0;

      int row;
      for(row = 0; row < 3; ++row) {
         sprite.drawFrame(31, originX2 + (iconW + 1) * row + 2, originY2 - 1, 0);
      }

      // Up to three chosen rows overlay the three empty frames, using frame 26 for rows 0-2, 27
      // for rows 3-5 and 28 for rows 6-7.
      for(row = 0; row < 8; ++row) {
         if(selectedFlags[row]) {
            if(row < 3) {
               sprite.drawFrame(26, originX2 + (iconW + 1) * shown, originY2 - 1, 0);
            } else if(row >= 3 && row < 6) {
               sprite.drawFrame(27, originX2 + (iconW + 1) * shown, originY2 - 1, 0);
            } else if(row >= 6 && row < 8) {
               sprite.drawFrame(28, originX2 + (iconW + 1) * shown, originY2 - 1, 0);
            }

            ++shown;
         }

         if(shown >= 3) {
            break;
         }
      }

      originY2 += 26;
      TextRenderer.setFont(backImage);
      frameIndex = 20;
      // Rows are 26 px tall, so a contentBottom of 300 with originY2 at 144 fits 6 rows. The count
      // is capped at bonusCount.
      visibleRows = (ScreenMetrics.contentBottom - originY2) / 26;
      originX2 = iconW + 10 + 7;
      if(visibleRows >= bonusCount) {
         visibleRows = bonusCount;
      }

      if(comboCount < bonusCount) {
         // delayTimer2 is the first visible row and comboCount the highlighted one. Because row
         // indexes statusLabelIds, delayTimer2 + visibleRows must not exceed 29.
         for(row = delayTimer2; row < delayTimer2 + visibleRows; ++row) {
            TextRenderer.getText(statusLabelIds[row], textBuffer);
            RenderTarget copy;
            (copy = new RenderTarget(textBuffer.length(), 0)).append(textBuffer);
            if(row == 7) {
               sprite.drawFrameAnchored(25, Canvas2.screenWidth >> 1, originY2 + 13, 1);
            }

            if(row == comboCount) {
               painter.setThickness(1846318);
               painter.clearRect(7, originY2 - 3, rightX - 7, frameIndex - 3);
               painter.setThickness(0);
               painter.fillRect(7, originY2 - 3, rightX - 7, frameIndex - 3);
               drawTextRow(painter, copy, originX2, originY2 - 1 + 1, originX2, rightX - (10 + (iconW << 1)), canvasHandle, 4);
            } else {
               drawTintedBar(painter, 855638016, 4, originY2 - 3, rightX, frameIndex - 3);
               TextRenderer.setFont(backImage);
               int[] saved;
               (saved = new int[4])[0] = painter.getOffsetX();
               saved[1] = painter.getOffsetY();
               saved[2] = painter.getHeight();
               saved[3] = painter.getWidth();
               painter.blitTo(originX2, originY2, rightX - 10 - (iconW << 2), 13);
               TextRenderer.drawText(copy, originX2, originY2 - 1 + 1, 4);
               painter.blitTo(saved[0], saved[1], saved[2], saved[3]);
            }

            // Left icon: owned rows below 8 use their group frame, owned rows from 8 up use 30,
            // and rows not owned use 29.
            if(row < 8 && hasFlag(row)) {
               if(row < 3) {
                  sprite.drawFrame(26, 10 + (gap >> 1), originY2 - 1, 0);
               } else if(row >= 3 && row < 6) {
                  sprite.drawFrame(27, 10 + (gap >> 1), originY2 - 1, 0);
               } else if(row >= 6 && row < 8) {
                  sprite.drawFrame(28, 10 + (gap >> 1), originY2 - 1, 0);
               }
            } else if(row >= 8 && hasFlag(row)) {
               sprite.drawFrame(30, 10 + (gap >> 1), originY2 - 1, 0);
            } else if(!hasFlag(row)) {
               sprite.drawFrame(29, 10 + (gap >> 1), originY2 - 1, 0);
            }

            if(row < 8) {
               if(hasFlag(row)) {
                  sprite.drawFrame(32, valueX - (gap >> 1) + 2, originY2 - 1, 0);
               }

               // Unchosen rows show frame 24 when three are already chosen or the row's item flag
               // is missing. They show 31 only if owned.
               if(row < maxRows && !selectedFlags[row]) {
                  if(selectedCount == 3 || row < rowItemIds.length && !hasItemFlag(rowItemIds[row])) {
                     sprite.drawFrame(24, valueX - (gap >> 1) + 2, originY2 - 1, 0);
                  } else if(hasFlag(row)) {
                     sprite.drawFrame(31, valueX - (gap >> 1) + 2, originY2 - 1, 0);
                  } else {
                     sprite.drawFrame(24, valueX - (gap >> 1) + 2, originY2 - 1, 0);
                  }
               }
            }

            originY2 += 26;
         }
      }

      // Arrows appear only when the list is longer than the rows shown.
      if(visibleRows < bonusCount) {
         drawArrows(painter, valueX, rowBottom + 26 + 6, screenH);
      }

      TextRenderer.setFont(canvasHandle);
      // The prompt shows only when the highlighted row can be toggled: one row chosen and this is
      // another row, two chosen, or three chosen and this is one of them.
      if(!autoSave && comboCount < 8 && hasFlag(comboCount) && (selectedCount == 1 && !selectedFlags[comboCount] || selectedCount == 2 || selectedCount == 3 && selectedFlags[comboCount])) {
         RenderTarget label = TextRenderer.getText(431, null).concat(TextRenderer.getText(629, null));
         int centerX = Canvas2.screenWidth >> 1;
         int labelY = ScreenMetrics.contentBottom + 3;
         int unusedX = centerX;
         TextRenderer.drawText(label, centerX, labelY, 3);
      }

      if(autoSave && hasFlag(comboCount)) {
         drawDetailPanel(painter);
      } else if(hasFlag(comboCount)) {
         drawSideIcons(painter, 2, 3);
      } else {
         drawSideIcons(painter, -1, 3);
      }
   }

   private static void advanceFrame() {
      // Before a retry the failed attempt's cached actors are dropped; restartStage reloads them
      // from the save.
      clearCache();
   }

}
