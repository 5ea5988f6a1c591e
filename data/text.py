# Texts: writes the text header /hdr and the text banks, records 901 (ids 0-248) and 908 (ids 249-639).
import struct
T = {}
# chapter texts (bank 1: ids 0..248)
T[0] = "The night is quiet."
T[1] = "Someone is coming. Hide!"
T[2] = "The path ahead is blocked."
T[3] = "Well done. Keep going."
T[4] = "Chapter 1||The village sleeps under a cold moon. Slip past the guards, cross the woods and reach the old tower before dawn.||Use the arrow keys to move and 5 to act."
for i, s in enumerate(["The Escape", "The Woods", "The River", "The Ruins", "The Caves", "The Tower", "The Dawn"]):
    T[266 + i] = "Chapter %d: %s" % (i + 1, s)
    T[321 + i] = "%d. %s" % (i + 1, s)
T[61] = "Chapter 2||The woods are dark and full of eyes."
T[87] = "Chapter 3||The river must be crossed before the bridge falls."
T[156] = "Chapter 4||Old stones hide old secrets."
T[169] = "Chapter 5||Deep below, something stirs."
T[208] = "Chapter 6||The tower at last."
T[227] = "Chapter 7||Morning comes."
T[168] = "Look around: something here can help you."
# journal entries that the chapters' start scripts set (script command 10)
for i, s in zip([5, 62, 88, 157, 170, 209, 228], ["A torn map that shows the way to the old tower.",
        "Marks on the trees that lead through the woods.", "A rope strong enough to cross the river.",
        "An old key among the fallen stones.", "A lantern to light the way below.", "The tower door, standing open.",
        "The first light of morning."]):
    T[i] = s
for i, n in enumerate(["Finn", "Mara", "Tobias", "Elda", "Rowan", "Ivy", "Bram", "Nell", "Oswin", "Cora", "Pip", "Hugo", "Lena", "Silas", "Wren"]):
    T[249 + i] = n
T.update({
 274: "New game", 275: "Please wait...", 276: "Options", 277: "Help", 278: "About", 279: "More games",
 280: "Exit", 281: "Continue", 289: "Game over", 318: "You have been defeated. Try again?", 282: "Resume", 286: "Are you sure?",
 287: "Back", 288: "Reset game", 290: "Enable sound?", 291: "Quit to menu", 292: "Game saved", 293: "Paused",
 294: "Objective:", 295: "Main menu", 297: "Select", 298: "Music: off", 299: "Music: on",
 300: "Time", 301: "Sound effects: off", 302: "Sound effects: on", 303: "Version %",
 304: "Journal", 305: "Items", 306: "Potions", 307: "Upgrades", 308: "Spells",
 313: "Found: ", 314: "Missing: ", 316: "Old key", 317: "Play", 319: "Chapters", 320: "Extras",
 328: "Health", 329: "Defence", 330: "Speed", 331: "Nothing here yet", 332: "Items", 333: "Points",
 334: "Total", 335: "Selected", 336: "Level", 337: "Bonus",
 338: "OPTIONS||Music and sound effects can be switched on and off in Options, also during the game from the pause menu. Hints show short tips while you play. Reset game deletes the saved game, and the next game starts again from the first chapter.",
 343: " x1", 344: " x2", 345: " x3", 346: " x4", 347: " x5", 348: " x6", 349: " x7", 350: "Lantern",
 430: "Equipped", 431: "Equip",
 538: "Progress saved.", 539: "Score", 540: "Accuracy %", 541: "Points", 544: "New ability!",
 581: "View", 599: "Your journal has a new entry.", 582: "Extra unlocked!", 588: "Press 5 to interact with things near you.",
 621: "Hints: on", 622: "Hints: off",
 625: "HELP||Move with the arrow keys or 2, 4, 6, 8. Press 5 to act, talk and pick things up.",
 626: "The left soft key opens the journal, the right soft key pauses the game. Your progress is saved whenever you enter a new area.",
 628: "Thank you for playing!",
 629: ":", 630: " (new)", 631: " Press the left soft key.", 632: " (locked)", 633: " (active)", 634: "", 635: " (failed)",
})
status = ["Strength", "Agility", "Stealth", "Courage", "Wisdom", "Luck", "Stamina", "Focus", "Charm", "Shield",
          "Sprint", "Climb", "Swim", "Light", "Lockpick", "Sneak", "Listen", "Track", "Heal", "Throw", "Block",
          "Dodge", "Jump", "Push"]
for i, s in enumerate(status):
    T[383 + i] = s
    if i < 23: T[407 + i] = "Improves your %s." % s.lower()
for i, s in enumerate(["Night vision", "Quick step", "Iron will", "Second wind", "Keen eye"]):
    T[455 + i] = s
T[534] = "Hidden talent"; T[535] = "Last stand"
items = ["Bread", "Apple", "Water flask", "Herbs", "Bandage", "Potion", "Rope", "Candle", "Map piece", "Coin",
         "Feather", "Stone", "Ring", "Letter", "Bell", "Key", "Book", "Scroll", "Gem", "Shell", "Mushroom",
         "Crystal", "Flower", "Lens", "Compass", "Whistle", "Mirror", "Cloak", "Boots", "Gloves", "Amulet",
         "Torch", "Horn", "Seal", "Badge", "Charm", "Crown"]
for i, s in enumerate(items):
    T[460 + i] = s
    T[497 + i] = "A %s. It may come in handy." % s.lower()
for i in range(18):
    T[545 + i] = "Extra %d" % (i + 1)
    T[563 + i] = "Bonus content %d: unlocked by finishing chapters." % (i + 1)

def bank(first, last):
    strs = [T.get(i, "").encode('utf-8') for i in range(first, last)]
    offs, o = [], 0
    for s in strs: offs.append(o); o += len(s)
    offs.append(o)
    assert o < 65536
    return struct.pack('>HH', first, last - first) + b''.join(struct.pack('>H', x) for x in offs) + b''.join(strs)
open('target/records/901.bin', 'wb').write(bank(0, 249))
open('target/records/908.bin', 'wb').write(bank(249, 640))
open('src/main/resources/hdr', 'wb').write(struct.pack('>B9H', 1, 0, 901, 901, 901, 901, 901, 901, 901, 908))
print(len(T), 'texts')
