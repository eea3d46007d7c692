#!/usr/bin/env python3
"""Writes the data files the game reads at run time into src/main/resources.

    python3 tools/gendata.py        (from the repository root, or from anywhere)

Output (all placeholders, no drawn art):
  /data/strings.bin   string table            read by Resources.loadStrings
  /data/data.bin      int/short tables        read by the GameData static block
  /data/levels.bin    the four stage layouts  read by the GameData static block
  /images/<id>.png    sprite, picture and background images (Resources.loadImage)
  /fonts/<-n>.png     the six font images, font n uses image id -(n+1) (BitmapFont)

Only the standard library is used (struct, zlib). The tables below are the record of what the
files hold; each says which code reads it.

Images are stored turned for the portrait screen the game draws on (orientation 1,
OrientedGraphics.drawImageOriented draws them unturned at (240 - y - width, x)): a W x H area of the
320x192 view is an H x W image, so sub-sprite frame sizes are given as stored, too.
"""

import colorsys
import os
import struct
import zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")

# Sizes: positions and sizes in the code are world units, 2880 per "block"; one 320 px wide view
# is 800 blocks (2304000 units), so one pixel is 2.5 blocks.
BLOCK = 2880


def block_px(blocks):
    """Pixel size of a length in blocks, as Resources.SpriteDescriptor computes pixelWidth."""
    return (blocks * BLOCK * 1152 + 8294400 - 1) // 8294400


def stored(width, height):
    """Stored (portrait) size of a width x height area of the landscape view."""
    return height, width


# ---------------------------------------------------------------------------------------------
# Strings: Resources.strings[n]. Every index some caller reads, plus the ones the labels below
# name; unused indices below the largest stay "".
# ---------------------------------------------------------------------------------------------
STRINGS = {
    1: "Love is in the air",        # LevelBuilder.buildStageOne: scene-1 title text; labels 35, 42
    2: "Press fire to start",       # TimerQueue.blinkStartText: blink on (scene 2, list-9 sprite)
    3: "",                          # TimerQueue.blinkStartText/blinkGameOverText: blink off
    4: "Score",                     # label caption (labels 28, 38)
    5: "Best",                      # label caption (labels 29, 39)
    6: "Hold fire to fly up",       # label 37 (scene 2 hint)
    7: "Well done!",                # label 45 (scene 3)
    8: "The lovers are together",   # labels 45, 46 (scene 3)
    9: "Press fire",                # label 45 (scene 3)
    10: "Game over - press fire",   # TimerQueue.blinkGameOverText: blink on (type-37 sprite); label 12
    16: "Back",                     # HighscoreScreen close button, GameScreen back button
    18: "More",                     # HighscoreScreen list button (opens the reset menu)
    30: "High Scores",              # HighscoreScreen header, main-menu scores entry
    31: "New high score",           # HighscoreScreen.startEditing header (+ " - " + score)
    32: "Cannot save high scores",  # HighscoreScreen.saveHighscores error
    34: "Loading",                  # SceneScreen title in GameScreen.loadScene
    35: "Hold fire to climb, release to fall.",  # help dialog text
    36: "Reset the high scores?",   # HighscoreScreen reset menu entry
    37: "Start",                    # main menu
    38: "Options",                  # main menu entry opening the options menu
    39: "Story",                    # main menu
    40: "Instructions",             # main menu
    42: "Extra",                    # main menu extra entry
    43: "Resume",                   # bottom bar
    44: "Load",                     # bottom bar
    45: "Restart",                  # bottom bar
    47: "Quit",                     # quit button (help/about dialogs), high-score reset button
    48: "Cancel",                   # cancel button, high-score reset menu back button
    56: "Menu",                     # bar button (opens the bottom bar)
    57: "Help",                     # help button, bottom-bar help entry
    58: "Select",                   # main menu select button
    59: "OK",                       # options menu action button
    68: "Out of memory loading",    # Resources.loadImageFile
    72: "Negative path segment time",  # Component.updateSegment
    73: "Invalid justification",    # BitmapFont.drawWrapped
    74: "Invalid anchor",           # BitmapFont.drawAnchored
    75: "cannot load image",        # Resources.loadImage
    76: "Not implemented",          # SpriteCommands.throwNotImplemented/throwUnsupported
    79: "High score record is corrupt",  # HighscoreScreen.loadHighscores
    80: "Please rotate your phone",  # GameLoop.drawRotateMessage
    81: "Cannot save progress",     # GameData.savePersistent
    82: "About",                    # options-menu entry label AND about dialog text (same object)
    83: "Sound",                    # options menu
}

# ---------------------------------------------------------------------------------------------
# Fonts: BitmapFont.initPresets / LineBreaker.initWidthTables.
#   intTables[2n]   glyph table of font n: row 0 = char codes, row i+1 = the glyph of code i:
#                   [y offset in the font image, clip width, bearing, advance, clip height]
#   intTables[2n+1] width table of font n: rows [char code, bearing, clip width, advance]
#                   (LineBreaker entry[0..2]; 'i' must be present for indentColumns)
#   /fonts/-(n+1).png  glyphs stacked top to bottom on the view (y offset i * height), each a
#                   filled block of the cell size; stored turned like every image.
# Line heights (from initPresets): 10, 10, 8, 11, 14, 8.
# ---------------------------------------------------------------------------------------------
FONT_CHARS = [c for c in range(33, 127)]     # printable ASCII; space/tab use the preset widths
FONTS = [
    # font id: (glyph width, glyph height, colour)
    (6, 8, (255, 255, 255)),    # 0 large plain: menus, dialogs, rotate message (on black)
    (6, 8, (255, 220, 0)),      # 1 medium plain: selected menu entries
    (4, 6, (230, 230, 230)),    # 2 small plain
    (7, 9, (255, 160, 200)),    # 3 large morphed
    (9, 12, (255, 140, 0)),     # 4 medium morphed
    (4, 6, (120, 220, 255)),    # 5 small morphed
]


def font_tables(font_id):
    w, h, _ = FONTS[font_id]
    glyphs = [list(FONT_CHARS)]
    widths = []
    for i, code in enumerate(FONT_CHARS):
        glyphs.append([i * h, w, 0, w + 1, h])
        widths.append([code, 0, w, w + 1])
    return glyphs, widths


# ---------------------------------------------------------------------------------------------
# Sprite types. The size is the Bounds size in blocks each create site passes
# (LevelBuilder.createAnimatableSprite/createCanvasSprite, TimerQueue, ChartScheduler).
# "grid" types carry an AnimatedSprite (need a sprite descriptor); "plain" types only a Picture.
# Every type draws /images/<type>.png, a plain block of its pixel size.
# ---------------------------------------------------------------------------------------------
SPRITES = {
    # type: (width, height, kind)
    7: (576, 48, "plain"),    # list 7: fire goes to the next scene (scene 1 title, scene 3 message)
    8: (84, 48, "grid"),      # the player (list 8)
    9: (576, 48, "plain"),    # list 9: fire starts the round ("Press fire to start")
    10: (237, 82, "grid"),    # ground scenery scrolling along the bottom in a round (group 10)
    11: (144, 133, "grid"),   # burst effect (endRound, arrow hit)
    12: (800, 50, "plain"),   # ceiling / ground bands (hazards of group 1)
    13: (80, 48, "grid"),     # plane, spawned by TimerQueue.spawnPlane
    15: (80, 48, "grid"),     # plane
    16: (119, 35, "grid"),    # score text (group 16)
    17: (80, 48, "grid"),     # plane
    18: (80, 48, "grid"),     # plane
    19: (53, 70, "grid"),     # arrow pickup (group 19, kind 5)
    20: (50, 13, "grid"),     # arrow (group 20)
    21: (48, 300, "plain"),   # homing zone of an arrow (group 21)
    22: (36, 145, "grid"),    # gate (kind 6), back half; through its zone 38: score + heart
    23: (27, 30, "grid"),     # small heart flying off after a hit (list 39: fire -> next scene)
    24: (9, 6, "plain"),      # gate edge marker (group 24)
    25: (310, 480, "grid"),   # far background scenery (group 25)
    26: (400, 60, "grid"),    # near background scenery (group 26)
    27: (217, 222, "grid"),   # path flyer (kind 9, list 27)
    28: (61, 61, "grid"),     # path flyer (kind 10, list 28)
    29: (32, 30, "grid"),     # small flyer (kind 13)
    30: (41, 43, "grid"),     # decoration
    31: (237, 56, "plain"),   # text panel
    32: (699, 379, "plain"),  # backdrop panel (scene 0)
    33: (60, 60, "grid"),     # bird nest: spawner of type 34 (type 3 in its types)
    34: (29, 23, "grid"),     # bird (kind 0)
    35: (36, 145, "grid"),    # gate, front half (drawn over the player); neither half is a hazard
    36: (119, 35, "grid"),    # best-score text
    37: (576, 91, "plain"),   # game-over sprite (list 37: fire plays again)
    38: (10, 70, "plain"),    # gate scoring zone (group 38)
    39: (264, 302, "grid"),   # splash logo; its kind-15 timer goes to the next scene
}
# Sprite descriptors whose collisions use pixel masks (intTables[48] column 3).
PIXEL_COLLISION = {8}

# Animation indices every grid sprite gets (AnimatedSprite is built with the layout's or the
# create site's start animation: 1, 4, 14, 21, 22, 23, ...); all show the same single-frame sub-sprite.
ANIMATION_INDICES = range(26)
ANIMATION_FRAMES = 1        # intTables[17] column 1
ANIMATION_FRAME_MS = 100    # intTables[17] column 2
# Animations that SpriteCommands.startAnimation plays once (AnimatedSprite.playAnimationOnce) and
# whose end GameScreen.onAnimationEnd answers by removing the sprite, so their time is the sprite's life.
ONE_SHOT_MS = {
    (11, 22): 500,    # burst (processSprite case 11)
    (22, 19): 400,    # gate post touched at its edge (ChartScheduler.resetCountdowns)
    (23, 1): 2500,    # small heart after a hit (ChartScheduler); fire on it -> next scene
    (34, 1): 3000,    # bird (TimerQueue.spawnBird)
}

# ---------------------------------------------------------------------------------------------
# Type flags: SpriteManager.typeFlags = intArrays[22], one int per type 0..40.
# ---------------------------------------------------------------------------------------------
FLAG_EFFECT = 0x01          # LevelBuilder.applyEffects/removeEffects set up per-sprite state
FLAG_GROUPED = 0x02         # SpriteManager keeps the type's group (groups[type])
FLAG_INIT = 0x04            # LevelBuilder.processSprite runs the type's initial setup
FLAG_TIMED = 0x08           # SpriteManager.processDirty runs the type's removal actions
FLAG_REMOVE_NOTIFY = 0x10   # ChartScheduler.markForRemoval drops the sprite's pair states
FLAG_CHANNEL = 0x20         # TimedEventHandler channel cancel on removal (27, 28)
FLAG_INVALIDATE = 0x40      # TileManager edge tracking (the code invalidates every type anyway)

EFFECT_TYPES = [3, 6, 9, 10, 21, 22, 24, 26, 37, 38]              # applyEffects cases
GROUPED_TYPES = [0, 1, 2, 6, 7, 8, 9, 10, 16, 19, 20, 21, 22, 24,  # groups walked by the managers
                 25, 26, 27, 28, 29, 37, 38, 39]
INIT_TYPES = [1, 2, 3, 5, 8, 10, 11, 12, 24, 25, 26, 38, 39]      # processSprite cases
TIMED_TYPES = [22]                                                # processDirty case
REMOVE_NOTIFY_TYPES = [1, 2, 8, 19, 20, 21, 24, 38]               # groups of the pair checks
CHANNEL_TYPES = [27, 28]
INVALIDATE_TYPES = [1, 2, 19, 20, 22, 25, 26, 27, 28, 29]          # TileManager groups
TYPE_COUNT = 41


def type_flags():
    flags = [0] * TYPE_COUNT
    for bit, types in ((FLAG_EFFECT, EFFECT_TYPES), (FLAG_GROUPED, GROUPED_TYPES),
                       (FLAG_INIT, INIT_TYPES), (FLAG_TIMED, TIMED_TYPES),
                       (FLAG_REMOVE_NOTIFY, REMOVE_NOTIFY_TYPES), (FLAG_CHANNEL, CHANNEL_TYPES),
                       (FLAG_INVALIDATE, INVALIDATE_TYPES)):
        for t in types:
            flags[t] |= bit
    return flags


# Roles (group numbers) a sprite can carry besides its own type:
HAZARD = 1      # touching the player ends the round (ChartScheduler.markGroupPairA)
TARGET = 2      # ends the round, and an arrow destroys it for score (markGroupPairB, applyGroupEffects)
SPAWNER = 3     # spawns birds on a kind-0 timer (processSprite case 3)
STOPS = 0       # stopped when the round ends (Scheduler.endRound)
BACKDROP = 5    # sort key far back (processSprite case 5)
NEXT = 39       # fire on it goes to the next scene (CooldownManager list 39)
OFF_LEFT = 29   # removed once wholly left of the world (TileManager group 29)

# ---------------------------------------------------------------------------------------------
# shortTables: the types array of a sprite built with that table (Level.types), plus the image
# id lists the stage builders preload. Read by LevelBuilder, TimerQueue, ChartScheduler.
# ---------------------------------------------------------------------------------------------
SHORT_TABLES = {
    0: [29],                        # createAnimatableSprite(29)
    1: [29],                        # TimerQueue.triggerSpawns
    2: [37],                        # createCanvasSprite(37), game over (endRound)
    3: [11],                        # createAnimatableSprite(11)
    4: [28],                        # createAnimatableSprite(28)
    5: [28],                        # TimerQueue.spawnRisingFlyer
    6: [27],                        # createAnimatableSprite(27)
    7: [27],                        # TimerQueue.spawnFallingFlyer
    8: [15, TARGET, STOPS],         # createAnimatableSprite(15)
    9: [15, TARGET, STOPS],         # TimerQueue.spawnPlane
    10: [17, TARGET, STOPS],        # createAnimatableSprite(17)
    11: [17, TARGET, STOPS],        # TimerQueue.spawnPlane
    12: [18, TARGET, STOPS],        # createAnimatableSprite(18)
    13: [18, TARGET, STOPS],        # TimerQueue.spawnPlane
    14: [13, TARGET, STOPS],        # createAnimatableSprite(13)
    15: [13, TARGET, STOPS],        # TimerQueue.spawnPlane
    16: [26, STOPS],                # createAnimatableSprite(26)
    17: [22, STOPS],                # createAnimatableSprite(22)
    18: [22, STOPS],                # TimerQueue.spawnGate
    19: [24, STOPS],                # createCanvasSprite(24)
    20: [38, STOPS],                # createCanvasSprite(38)
    21: [35, STOPS],                # createAnimatableSprite(35)
    22: [35, STOPS],                # TimerQueue.spawnGate
    23: [19],                       # createAnimatableSprite(19)
    24: [19],                       # TimerQueue.spawnArrowPickup
    25: [25, STOPS],                # createAnimatableSprite(25)
    26: [10, OFF_LEFT],             # createAnimatableSprite(10)
    27: [34, HAZARD, STOPS],        # createAnimatableSprite(34)
    28: [34, HAZARD, STOPS],        # TimerQueue.spawnBird
    29: [39],                       # createAnimatableSprite(39)
    30: [32, 31],                   # buildStageFour preload (image ids)
    31: [39, 30, 29, 34],           # buildStageFour preload
    32: [7],                        # createCanvasSprite(7)
    33: [6],                        # createController(6)
    34: [12, HAZARD],               # createCanvasSprite(12)
    35: [8],                        # createAnimatableSprite(8)
    36: [9],                        # createCanvasSprite(9)
    37: [16],                       # createAnimatableSprite(16)
    38: [36],                       # createAnimatableSprite(36)
    39: [12, 8, 9],                 # buildStageTwo preload (image ids)
    40: [-1, -3],                   # buildStageTwo font preload (font image ids)
    41: [33, 30, 31, 16, 36],       # buildStageTwo preload
    42: [32, BACKDROP],             # createCanvasSprite(32)
    43: [30],                       # createAnimatableSprite(30)
    44: [31],                       # createCanvasSprite(31)
    45: [33, SPAWNER],              # createAnimatableSprite(33)
    46: [7, 8],                     # buildStageThree preload
    47: [31, 22],                   # buildStageThree preload
    48: [23, NEXT],                 # createAnimatableSprite(23) (ChartScheduler hit effects)
    49: [20],                       # createAnimatableSprite(20)
    50: [20],                       # ChartScheduler.splitAndReposition (the fired arrow)
    51: [21],                       # createCanvasSprite(21)
    52: [],                         # not read
}
SHORT_TABLE_COUNT = 53

# ---------------------------------------------------------------------------------------------
# Pictures (Picture): a sprite's drawn layer of images and text.
#   picture params (new Picture(level, intArrays[n])):  [image id]   (-1: no image of its own)
#   frame lists (Picture.setFrames(slot, rate, intArrays[n])): [image id, ...]
#   animation (Picture.setAnimation(slot, ids, durations)): image ids, durations in ms
#   labels (Picture.setLabel(intTables[n])): one row per text slot:
#       [font id, x, y, BitmapFont anchor, initial text = strings index or -1]
#     x, y in pixels from the picture's top-left; setText(slot, s) replaces slot's text.
# ---------------------------------------------------------------------------------------------
ANCHOR_HCENTER_TOP = 1 | 16
ANCHOR_LEFT_TOP = 4 | 16

INT_ARRAYS = {
    0: [37],                        # picture of type 37 (createCanvasSprite)
    # Paths (Component.setPath): [x, y, vx, vy, event] records relative to the start point; a
    # record's velocity (scaled by the path's millionths) carries the flyer to it. Each path takes
    # its flyer into the zone TimedEventHandler watches for its list, which then sets a new
    # velocity that takes it out of the world, where TileManager removes it.
    1: [0, 0, 0, 0, -1,             # path of type 28 (TimerQueue.spawnRisingFlyer, scale
        -288000, -864000, -3333333, -10000000, -1,    # 86400): rises from just below the world
        -576000, -1440000, -3333333, -6666667, -1],   # to y -20 blocks; its zone is y < 101
    2: [0, 0, 0, 0, -1,             # path of type 27 (TimerQueue.spawnFallingFlyer, scale 230400):
        -288000, 864000, -1250000, 3750000, -1,       # drops from just above the world to
        -576000, 1440000, -1250000, 2500000, -1],     # y 278 blocks; its zone is y > 208
    3: [24],                        # picture of type 24
    4: [38],                        # picture of type 38
    5: [50, 51, 52, 53],            # TileLayer image ids, indexed by TileMap.create's first arg
    6: [7],                         # picture of type 7
    7: [12],                        # picture of type 12
    8: [9],                         # picture of type 9
    9: [-1],                        # picture of type 16 (its AnimatedSprite draws the image)
    10: [-1],                       # picture of type 36
    11: [32],                       # picture of type 32
    12: [31],                       # picture of type 31
    13: [38],                       # frames of type 38 (processSprite setFrames)
    14: [24],                       # frames of type 24 (processSprite setFrames)
    15: [12, 112],                  # animation images of type 12 (processSprite setAnimation)
    16: [500, 500],                 # animation durations of type 12, ms
    17: [21],                       # picture of type 21
    18: [21],                       # frames of type 21 (ChartScheduler setFrames)
    19: [],                         # not read
    20: [],                         # not read
    21: [],                         # not read
    22: type_flags(),               # SpriteManager.typeFlags
}
INT_ARRAY_COUNT = 23
BACKGROUNDS = {50: (90, 160, 230), 51: (120, 190, 240), 52: (150, 200, 250), 53: (240, 170, 200)}
EXTRA_IMAGES = {112: (12, (200, 60, 60))}   # second frame of type 12's animation

LABELS = {
    12: [[0, 115, 14, ANCHOR_HCENTER_TOP, 10]],   # type 37 game over; slot 0 blinks (kind 14)
    13: [[2, 0, 0, ANCHOR_LEFT_TOP, -1]],         # type 24
    14: [[2, 0, 0, ANCHOR_LEFT_TOP, -1]],         # type 38
    22: [[0, 115, 5, ANCHOR_HCENTER_TOP, -1]],    # type 7
    24: [[3, 115, 4, ANCHOR_HCENTER_TOP, -1]],    # scene 1 sprite 0; slot 0 = strings[1]
    26: [[2, 160, 6, ANCHOR_HCENTER_TOP, -1]],    # type 12
    27: [[0, 115, 5, ANCHOR_HCENTER_TOP, 2]],     # type 9
    28: [[2, 0, 0, ANCHOR_LEFT_TOP, 4],           # type 16: caption, slot 1 = score
         [2, 28, 0, ANCHOR_LEFT_TOP, -1]],
    29: [[2, 0, 0, ANCHOR_LEFT_TOP, 5],           # type 36: caption, slot 1 = value
         [2, 28, 0, ANCHOR_LEFT_TOP, -1]],
    35: [[0, 160, 5, ANCHOR_HCENTER_TOP, 1]],     # scene 2 sprite 1 (ceiling band)
    36: [[0, 115, 5, ANCHOR_HCENTER_TOP, 2]],     # scene 2 sprite 3; slot 0 blinks (kind 11)
    37: [[2, 0, 8, ANCHOR_LEFT_TOP, 6]],          # scene 2 sprite 8 (hint)
    38: [[2, 0, 0, ANCHOR_LEFT_TOP, 4],           # scene 2 sprite 9: slot 1 = score
         [2, 28, 0, ANCHOR_LEFT_TOP, -1]],
    39: [[2, 0, 0, ANCHOR_LEFT_TOP, 5],           # scene 2 sprite 10: slot 1 = best score
         [2, 28, 0, ANCHOR_LEFT_TOP, -1]],
    41: [[0, 140, 10, ANCHOR_HCENTER_TOP, -1]],   # type 32
    42: [[2, 47, 8, ANCHOR_HCENTER_TOP, 1]],      # type 31
    45: [[0, 115, 0, ANCHOR_HCENTER_TOP, 7],      # scene 3 sprite 0
         [2, 115, 11, ANCHOR_HCENTER_TOP, 9]],
    46: [[2, 0, 8, ANCHOR_LEFT_TOP, 8]],          # scene 3 sprite 2
    47: [[2, 0, 0, ANCHOR_LEFT_TOP, -1]],         # type 21
}

# TileMap sources (TileMap.create(..., intTables[n], ...)): cells[x][y] = tile index (TiledLayer:
# 1 is the first tile). One tile per background image, the whole 320x192 view (ScrollingBackground takes the
# view size as tile size).
TILE_MAPS = {20: [[1]], 25: [[1]], 40: [[1]]}
INT_TABLE_COUNT = 49

# ---------------------------------------------------------------------------------------------
# Stage layouts: levelData[n], parsed by LevelBuilder.parseSpriteCollection:
#   [count, record...], x/y/z in blocks (x 2880), flags 1 = true
#   canvas      (2, type, x, y, z, adjusted, front)
#   animatable  (3, type, x, y, z, adjusted, animation, front)
#   controller  (0, type, adjusted)
# The stage builders treat sprites by their index in the layout.
# ---------------------------------------------------------------------------------------------
def canvas(t, x, y, z, front=0):
    return [2, t, x, y, z, 0, front]


def anim(t, x, y, z, animation=0, front=0):
    return [3, t, x, y, z, 0, animation, front]


def controller(t):
    return [0, t, 0]


LAYOUTS = {
    # levelData[0]: scene 0, LevelBuilder.buildStageFour (nine sprites; 6 is centred)
    0: [canvas(32, 50, 50, 0),            # 0 backdrop panel
        canvas(31, 281, 20, 10, front=1),  # 1 title panel, label 42
        anim(30, 100, 380, 5),            # 2 decoration
        anim(30, 650, 380, 5),            # 3 decoration
        anim(29, 200, 400, 5),            # 4 small flyer
        anim(34, 580, 410, 5),            # 5 bird
        anim(39, 268, 100, 20),           # 6 splash logo: timer (and fire) -> scene 1
        anim(29, 700, 420, 5),            # 7 small flyer
        anim(30, 20, 200, 5)],            # 8 decoration
    # levelData[1]: scene 1, LevelBuilder.buildStageOne (one sprite: label 24, text strings[1])
    1: [canvas(7, 112, 40, 10)],          # 0 title; list 7: fire -> scene 2
    # levelData[2]: scene 2, LevelBuilder.buildStageTwo (eleven sprites), the round
    2: [controller(6),                    # 0 round controller (group 6)
        canvas(12, 0, 0, 10),             # 1 ceiling band (hazard), label 35
        anim(8, 150, 200, 20),            # 2 the player (list 8)
        canvas(9, 112, 300, 30),          # 3 "Press fire to start" (list 9), label 36, kind 11
        canvas(12, 0, 430, 10),           # 4 ground band (hazard)
        anim(33, 700, 150, 5),            # 5 bird nest at the right edge (spawner): birds start at
                                          #   its x + 60, inside the world, and fly left
        anim(30, 650, 70, 1),             # 6 decoration
        anim(30, 400, 90, 1),             # 7 decoration
        canvas(31, 10, 60, 40),           # 8 hint panel, label 37
        anim(16, 670, 55, 40),            # 9 score text (group 16), label 38
        anim(36, 670, 95, 40)],           # 10 best score text, label 39
    # levelData[3]: scene 3, LevelBuilder.buildStageThree (four sprites; 1..3 removed at once)
    3: [canvas(7, 112, 200, 10),          # 0 message, label 45; list 7: fire -> scene 1
        anim(8, 100, 100, 5),             # 1
        canvas(31, 300, 400, 5),          # 2 label 46
        anim(22, 600, 100, 5)],           # 3
}


def layout(records):
    flat = [len(records)]
    for r in records:
        flat.extend(r)
    return flat


# ---------------------------------------------------------------------------------------------
# Sprite descriptors (Resources.initDescriptors), one sub-sprite per grid type:
#   intTables[15] sub-sprite rows  [image id, frame width, frame height (both as stored: the
#                 stored width is the height on the view), x offset, y offset, flags, tag]
#   intTables[16] its frame sequence (Sprite frame indices)
#   int3dTables[0] its collision rectangle per frame, [x, y, w, h] in the stored frame
#   intTables[17] animation rows   [index << 16 | sprite id, frame count, frame time ms]
#                 (Resources.getAnimation(set, index) keys index * 65536 + set, as AnimatedSprite
#                 asks getAnimation(descriptor's set = sprite id, animation index); the high half
#                 becomes AnimationDescriptor.sequenceId, the animation's index)
#   intTables[18] animation frame lists (sub-sprite indices); intTables[19] second lists, -1 = none
#   intTables[48] sprite rows      [sprite id, width blocks, height blocks, pixel collisions]
# ---------------------------------------------------------------------------------------------
def descriptors():
    sub, frames, rects, anims, lists_a, lists_b, sprites = [], [], [], [], [], [], []
    for t in sorted(k for k, v in SPRITES.items() if v[2] == "grid"):
        w, h, _ = SPRITES[t]
        sw, sh = stored(block_px(w), block_px(h))
        index = len(sub)
        sub.append([t, sw, sh, 0, 0, 0, 0])
        frames.append([0])
        rects.append([[0, 0, sw, sh]])
        for a in ANIMATION_INDICES:
            anims.append([(a << 16) | t, ANIMATION_FRAMES, ONE_SHOT_MS.get((t, a), ANIMATION_FRAME_MS)])
            lists_a.append([index])
            lists_b.append([-1])
        sprites.append([t, w, h, 1 if t in PIXEL_COLLISION else 0])
    return sub, frames, rects, anims, lists_a, lists_b, sprites


# ---------------------------------------------------------------------------------------------
# Binary writers in the shapes of GameLoop.readShortArray/readIntArray/readInt2DArray/
# readInt3DArray (big-endian, a short length before each level).
# ---------------------------------------------------------------------------------------------
def short_array(values):
    return struct.pack(">h", len(values)) + b"".join(struct.pack(">h", v) for v in values)


def int_array(values):
    return struct.pack(">h", len(values)) + b"".join(struct.pack(">i", v) for v in values)


def int_2d(rows):
    return struct.pack(">h", len(rows)) + b"".join(int_array(r) for r in rows)


def int_3d(tables):
    return struct.pack(">h", len(tables)) + b"".join(int_2d(t) for t in tables)


def data_bin():
    sub, frames, rects, anims, lists_a, lists_b, sprites = descriptors()
    int_tables = {15: sub, 16: frames, 17: anims, 18: lists_a, 19: lists_b, 48: sprites}
    for f in range(len(FONTS)):
        int_tables[2 * f], int_tables[2 * f + 1] = font_tables(f)
    int_tables.update(LABELS)
    int_tables.update(TILE_MAPS)

    out = struct.pack(">h", INT_TABLE_COUNT)
    out += b"".join(int_2d(int_tables.get(i, [])) for i in range(INT_TABLE_COUNT))
    out += struct.pack(">h", SHORT_TABLE_COUNT)
    out += b"".join(short_array(SHORT_TABLES[i]) for i in range(SHORT_TABLE_COUNT))
    out += struct.pack(">h", INT_ARRAY_COUNT)
    out += b"".join(int_array(INT_ARRAYS[i]) for i in range(INT_ARRAY_COUNT))
    out += struct.pack(">h", 1) + int_3d(rects)
    return out


def levels_bin():
    return struct.pack(">h", len(LAYOUTS)) + b"".join(
        short_array(layout(LAYOUTS[i])) for i in range(len(LAYOUTS)))


def strings_bin():
    # Header: key1, key2 (longs), shift (byte), seed (long). All zero keeps the key stream at 0,
    # so the XOR in Resources.loadStrings leaves the body unchanged.
    header = struct.pack(">qqbq", 0, 0, 0, 0)
    assert len(header) == 25
    count = max(STRINGS) + 1
    encoding = b"ISO8859_1"
    body = struct.pack(">h", count) + struct.pack(">h", len(encoding)) + encoding
    for i in range(count):
        s = STRINGS.get(i, "").encode("iso-8859-1")
        body += struct.pack(">h", len(s)) + s
    return header + body


# ---------------------------------------------------------------------------------------------
# PNG (8-bit RGB, no filtering).
# ---------------------------------------------------------------------------------------------
def png(width, height, pixel):
    raw = b"".join(b"\x00" + b"".join(bytes(pixel(x, y)) for x in range(width))
                   for y in range(height))

    def chunk(kind, data):
        return (struct.pack(">I", len(data)) + kind + data
                + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF))

    return (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def block(width, height, colour):
    """A filled rectangle with a darker one-pixel border."""
    dark = tuple(c // 2 for c in colour)

    def pixel(x, y):
        edge = x == 0 or y == 0 or x == width - 1 or y == height - 1
        return dark if edge else colour
    return png(width, height, pixel)


def type_colour(t):
    r, g, b = colorsys.hsv_to_rgb((t * 0.618034) % 1.0, 0.65, 0.95)
    return (int(r * 255), int(g * 255), int(b * 255))


def write(path, data):
    path = os.path.join(ROOT, path)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


def main():
    write("data/strings.bin", strings_bin())
    write("data/data.bin", data_bin())
    write("data/levels.bin", levels_bin())
    for t, (w, h, _) in SPRITES.items():
        write("images/%d.png" % t, block(*stored(block_px(w), block_px(h)), colour=type_colour(t)))
    for image_id, (t, colour) in EXTRA_IMAGES.items():
        w, h, _ = SPRITES[t]
        write("images/%d.png" % image_id, block(*stored(block_px(w), block_px(h)), colour=colour))
    for image_id, colour in BACKGROUNDS.items():
        write("images/%d.png" % image_id, png(*stored(320, 192), pixel=lambda x, y, c=colour: c))
    for f, (w, h, colour) in enumerate(FONTS):
        write("fonts/%d.png" % -(f + 1),
              png(*stored(w, h * len(FONT_CHARS)), pixel=lambda x, y, c=colour: c))


if __name__ == "__main__":
    main()
