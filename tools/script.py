#!/usr/bin/env python3
"""Writes the scene script r/65536 (ScriptRunner) and the soft-key command table r/13434882
(DCWall2.loadResources) under src/main/resources/r/.

Script format: see ScriptRunner's class comment. Command table: per command, 11 bytes: s8 command,
s32 label text id, u8 icon is an animation, s32 icon id (-1 none), s8 kind (0 positive, 1 screen,
2 back: an unlinked back key in a script menu goes back). Run it from anywhere.

Slot ids, the menu item indices, the transition (= command) ids and the feature ids are the ones
GameScreen handles; the helper transitions from 41 on have no command.
"""
import os
import struct

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources', 'r')

# ---- texts --------------------------------------------------------------------------------------
# Soft-key labels: text id = command id (see COMMANDS). Menu texts 200 on; 20, 40 and 43 are
# texts GameScreen itself asks for.
PLAY = 200        # "Play": main menu item 2 (the campaign) and bonus menu item 0
BONUS = 201       # "Bonus game": main menu item 3, bonus menu title
SCORES = 202      # "High scores": main menu item 6, pause menu item
MORE = 203        # "More games": main menu items 1 and 7, About menu item
CREDITS = 204     # "Credits": main menu item 9
ABOUT = 205       # "About": main menu item 10 (shown only with setting 23)
QUIT = 206        # "Quit": main menu item 11
CONTINUE = 207    # "Continue": campaign menu, continue the saved game
NEW_GAME = 208    # "New game": campaign menu, start the campaign over
HELP = 209        # "Help": opens the help pages (campaign, bonus, options, map and pause menus)
CAMPAIGN = 210    # "Campaign": campaign menu title
RESTART = 211     # "Restart": bonus menu, start the bonus game from its first stage
SOUND = 212       # "Sound": choice item (options, pause menus)
OFF = 213         # "Off": choice option 0
ON = 214          # "On": choice option 1
LANGUAGE = 215    # "Language": options item, language menu title
RESET = 216       # "Reset data": options item
RESET_ASK = 217   # "Delete the saved game, the hint settings and the high scores?": confirmation
YES = 218         # "Yes"
NO = 219          # "No"
SOUND_ASK = 220   # "Enable sound?": start-up question
HINTS_ASK = 221   # "Show hints?": asked before the campaign and before the bonus game
HINTS = 222       # "Hints": choice item (pause menus)
RESUME = 223      # "Resume": back to the map, level or bonus stage
MAIN_MENU = 224   # "Main menu"
PAUSED = 225      # "Paused": pause menu title
MAP = 226         # "Map": map menu title
BONUS_OVER = 227  # "The bonus game is over.": bonus game over title
OK = 1            # "OK" (also the label of command 1)
ALT_PLAY = 20     # (code) bonus menu item 0 in the restricted help mode 4, instead of PLAY
OPTIONS = 40      # (code) "Options": main menu item 4 (hidden without this text), options title
BY = 43           # (code) "A game by %0" (the MIDlet vendor, with setting 23): About menu title

# ---- soft-key commands: (id, label text, kind) ----------------------------------------------------
SELECT_KEY, OK_KEY, EXIT_KEY, BACK_KEY = 0, 1, 2, 5
COMMANDS = [
    (0, 0, 0),            # "Select"
    (1, 1, 0),            # "OK": dialogs, hint popup, level intro, results, help and score pages
    (2, 2, 2),            # "Exit": main menu, linked to quitting
    (5, 5, 2),            # "Back": script menus, the more-games pages
    (9, 9, 1),            # "Pause": during play
    (13, 13, 1),          # "Menu": on the map
    (14, 14, 0),          # "Skip": score count, credits
    (34, 0x50010, 0),     # "Open": a more-games link (AdLoader applies the same entry)
    (38, 38, 0),          # "Items": the collected items after a level
]

# ---- targets ---------------------------------------------------------------------------------------
STAY = 255


def S(slot):
    return slot


def T(transition):
    return 128 + transition


# ---- transitions: id -> (target) or (feature, target, elseTarget) -------------------------------
# Features (GameScreen.hasFeature): 50 no language yet, 53 scores screen, 58 new level reached,
# 59 a game on the map, 62 bonus game over, 63/64 hint question not answered, 65 campaign done.
START, TO_HELP_MAIN, TO_OPTIONS, TO_SCORES, TO_CREDITS, TO_ABOUT, TO_QUIT, TO_LANGUAGE, \
    TO_RESET, TO_ADS, TO_HELP_CAMPAIGN, TO_HELP_BONUS, GAME, GAME_MAP, TO_MAP, TO_LEVEL, TO_STAGE, \
    TO_HELP_PAUSE, TO_SCORES_PAUSE, TO_HELP_BONUS_PAUSE, TO_HELP_MAP, TO_HELP_OPTIONS, PLAY_ON, \
    BONUS_ON = range(41, 65)
TRANSITIONS = {
    0: S(0),                        # dismissed (timeout): main menu
    2: S(31),                       # more games (marks them visited)
    3: (65, T(15), T(PLAY_ON)),     # play the campaign: a finished one starts over
    PLAY_ON: (59, S(2), T(27)),     # a game on the map: campaign menu, else go on with the save
    4: S(3),                        # bonus game (prepares its stage)
    5: S(43),                       # a level without the map (fresh board)
    6: S(15),                       # pause in a level
    7: S(41),                       # campaign finished with a high score
    8: (65, S(49), T(GAME)),        # round over: credits after the campaign, else on
    9: STAY,                        # sound (pause menu)
    13: STAY,                       # hints (pause menu)
    14: (63, S(5), T(GAME)),        # continue (loads the save), hint question first
    27: (63, S(5), T(GAME)),        # the same, when Play finds no game on the map
    15: (63, S(5), T(GAME)),        # new game
    18: T(GAME),                    # hints on
    19: T(GAME),                    # hints off
    GAME: (58, S(45), T(GAME_MAP)),  # a new level reached: its intro
    GAME_MAP: (59, S(40), T(5)),    # on the map, else the level (intro stage or a level's end)
    16: S(43),                      # the map's action: play
    17: S(14),                      # the map's menu
    20: S(16),                      # pause in the bonus game
    21: (62, S(1), S(3)),           # bonus stage over
    22: STAY,                       # sound (bonus pause menu)
    26: STAY,                       # hints (bonus pause menu)
    28: (62, S(1), T(BONUS_ON)),    # play the next bonus stage
    BONUS_ON: (64, S(13), S(47)),   # hint question first
    29: S(3),                       # restart the bonus game
    30: S(47),                      # hints on (bonus)
    31: S(47),                      # hints off (bonus)
    32: STAY,                       # sound (options)
    33: S(4),                       # reset data
    36: S(4),                       # language chosen in the options
    38: S(27),                      # sound on (start-up)
    39: S(27),                      # sound off (start-up)
    40: S(7),                       # language chosen at the first start
    START: (50, S(8), S(27)),       # on the first run the language, then the sound question
    TO_HELP_MAIN: S(34),
    TO_OPTIONS: S(4),
    TO_SCORES: (53, S(29), STAY),
    TO_CREDITS: S(49),
    TO_ABOUT: S(10),
    TO_QUIT: S(39),
    TO_LANGUAGE: S(9),
    TO_RESET: S(6),
    TO_ADS: S(30),
    TO_HELP_CAMPAIGN: S(32),
    TO_HELP_BONUS: S(48),
    TO_MAP: S(40),
    TO_LEVEL: S(43),
    TO_STAGE: S(47),
    TO_HELP_PAUSE: S(42),
    TO_SCORES_PAUSE: (53, S(35), STAY),
    TO_HELP_BONUS_PAUSE: S(44),
    TO_HELP_MAP: S(46),
    TO_HELP_OPTIONS: S(33),
}

# ---- menus -------------------------------------------------------------------------------------------


def item(text, transition):
    return struct.pack('>Bi', 0, text) + b'\0' + struct.pack('B', transition)


def choice(text, options, transition):
    return (struct.pack('>Bi', 1, text) + b'\0' + struct.pack('b', len(options))
            + b''.join(struct.pack('>i', o) for o in options) + b'\0' + struct.pack('B', transition))


HIDDEN = struct.pack('>Bi', 4, -1) + b'\0'   # an index GameScreen never shows
NONE = (-1, 255)


def menu(title, items, style=0, left=NONE, right=(BACK_KEY, 255)):
    """A record; style 0 is a full-screen list, 4 a dialog; items centred (layout 1, n, 3)."""
    return (struct.pack('>bbbbi', len(items), 1, 3, style, title) + b'\0'
            + struct.pack('>bbBbB', 1, left[0], left[1], right[0], right[1]) + b''.join(items))


SOUND_ITEM = [OFF, ON]
MENUS = {
    # main menu: GameScreen shows 0 only with a help text, 1 before and 7 after the more-games
    # visit, 4 only with text 40, 10 only with setting 23, never 5 and 8
    0: menu(-1, [item(-1, TO_HELP_MAIN), item(MORE, 2), item(PLAY, 3), item(BONUS, 4),
                 item(OPTIONS, TO_OPTIONS), HIDDEN, item(SCORES, TO_SCORES), item(MORE, 2), HIDDEN,
                 item(CREDITS, TO_CREDITS), item(ABOUT, TO_ABOUT), item(QUIT, TO_QUIT)],
            right=(EXIT_KEY, TO_QUIT)),
    1: menu(BONUS_OVER, [item(OK, 29)], right=NONE),
    2: menu(CAMPAIGN, [item(CONTINUE, 14), item(NEW_GAME, 15), item(HELP, TO_HELP_CAMPAIGN)]),
    3: menu(BONUS, [item(PLAY, 28), item(RESTART, 29), item(HELP, TO_HELP_BONUS)],
            right=(BACK_KEY, 0)),
    # options: 0 sound (values[0]), 4 language (only with two or more), never 1 to 3
    4: menu(OPTIONS, [choice(SOUND, SOUND_ITEM, 32), HIDDEN, HIDDEN, HIDDEN,
                      item(LANGUAGE, TO_LANGUAGE), item(RESET, TO_RESET), item(HELP, TO_HELP_OPTIONS)]),
    5: menu(HINTS_ASK, [item(YES, 18), item(NO, 19)], right=NONE),
    6: menu(RESET_ASK, [item(YES, 33), item(NO, TO_OPTIONS)]),
    7: menu(SOUND_ASK, [item(YES, 38), item(NO, 39)], style=4, right=NONE),
    8: menu(-1, [], style=4, right=NONE),             # GameScreen lists the languages (40)
    9: menu(LANGUAGE, []),                             # GameScreen lists the languages (36)
    10: menu(BY, [item(MORE, TO_ADS)]),
    13: menu(HINTS_ASK, [item(YES, 30), item(NO, 31)], right=NONE),
    14: menu(MAP, [item(RESUME, TO_MAP), item(HELP, TO_HELP_MAP), item(MAIN_MENU, 0)]),
    # pause menus: 1 sound (values[1]), 5 hints (values[5]), never 2 to 4
    15: menu(PAUSED, [item(RESUME, TO_LEVEL), choice(SOUND, SOUND_ITEM, 9), HIDDEN, HIDDEN, HIDDEN,
                      choice(HINTS, SOUND_ITEM, 13), item(HELP, TO_HELP_PAUSE),
                      item(SCORES, TO_SCORES_PAUSE), item(MAIN_MENU, 0)]),
    16: menu(PAUSED, [item(RESUME, TO_STAGE), choice(SOUND, SOUND_ITEM, 22), HIDDEN, HIDDEN, HIDDEN,
                      choice(HINTS, SOUND_ITEM, 26), item(HELP, TO_HELP_BONUS_PAUSE),
                      item(MAIN_MENU, 0)]),
}

# ---- slots: id -> (media group, next) ------------------------------------------------------------
# Groups: 0 menus, 1 game, 2 nothing to load, 3 help and scores, 4 splash, intro and credits.
# next is where tick's -2 goes; -3 goes back to the slot the screen was entered from.
SLOTS = {i: (0, STAY) for i in range(50)}
SLOTS.update({
    7: (2, STAY), 8: (2, STAY), 30: (2, STAY), 31: (2, STAY),
    14: (1, STAY), 15: (1, STAY), 16: (1, STAY), 36: (1, STAY), 37: (1, STAY), 38: (1, STAY),
    39: (1, STAY), 40: (1, STAY), 43: (1, STAY), 47: (1, STAY),
    45: (1, S(40)),                                  # level intro, then the map
    27: (4, S(28)), 28: (4, S(0)), 49: (4, S(0)),    # splash, intro, credits
    29: (3, STAY), 34: (3, STAY),                    # scores and help from the main menu (-3)
    35: (3, S(15)), 41: (3, S(49)),                  # scores from the pause menu, after the campaign
    32: (3, S(2)), 48: (3, S(3)), 33: (3, S(4)),     # help from the campaign, bonus, options menus
    42: (3, S(15)), 44: (3, S(16)), 46: (3, S(14)),  # help from the pause and map menus
})


def build():
    count = max(TRANSITIONS) + 1
    head = struct.pack('BBB', len(SLOTS), count, START)
    table = b''
    for t in range(count):
        v = TRANSITIONS.get(t, STAY)
        table += struct.pack('BBB', *(v if isinstance(v, tuple) else (0, v, STAY)))
    pos = len(head) + 6 * len(SLOTS) + len(table)
    slots = body = b''
    for s in range(len(SLOTS)):
        record = MENUS.get(s)
        slots += struct.pack('>BBi', SLOTS[s][0], SLOTS[s][1], pos + len(body) if record else -1)
        body += record or b''
    return head + slots + table + body


def write(res_id, data):
    with open(os.path.join(OUT, str(res_id)), 'wb') as f:
        f.write(data)


write(65536, build())
write(13434882, b''.join(struct.pack('>bibib', c, label, 0, -1, kind) for c, label, kind in COMMANDS))
