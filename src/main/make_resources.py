#!/usr/bin/env python3
# Makes every resource file of the game in src/main/resources (jar root, no extensions):
#   /lang, /l18n__en, /l18n__fr, /lp__en, /lp__fr, /l (image bank, sounds, game data), /spr,
#   /i0../i39, /tx<id>, /mt, /mt__fr, /br0, /splash, /l0../l11 (levels), /o<id>, /f<id>, /v<id> (models).
# Placeholder content: plain coloured PNGs, short MIDI sounds, small closed tracks.
# Layouts: as the game reads them (big-endian, DataInputStream).
# Python 3, standard library only.  Run: python3 src/main/make_resources.py
import math
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'resources')
FX = 65536


def fx(v):
    return int(round(v * FX))


class W(object):
    def __init__(self):
        self.b = bytearray()

    def u8(self, v):
        self.b += struct.pack('>B', v & 0xFF)
        return self

    def s8(self, v):
        assert -128 <= v <= 127, v
        self.b += struct.pack('>b', v)
        return self

    def s16(self, v):
        assert -32768 <= v <= 32767, v
        self.b += struct.pack('>h', v)
        return self

    def s32(self, v):
        self.b += struct.pack('>i', v)
        return self

    def utf(self, s):
        data = s.encode('utf-8')  # no NUL / supplementary chars used, so equal to modified UTF-8
        self.b += struct.pack('>H', len(data)) + data
        return self

    def raw(self, data):
        self.b += data
        return self

    def bytes_(self, arr):   # CodecUtil.readByteArray
        self.s16(len(arr))
        for v in arr:
            self.s8(v)
        return self

    def shorts(self, arr):   # CodecUtil.readShortArray
        self.s16(len(arr))
        for v in arr:
            self.s16(v)
        return self

    def ints(self, arr):     # CodecUtil.readIntArray
        self.s16(len(arr))
        for v in arr:
            self.s32(v)
        return self

    def strings(self, arr):  # CodecUtil.readStringArray
        self.s16(len(arr))
        for s in arr:
            self.utf(s)
        return self

    def frame(self, png_data):  # CodecUtil.readFrame, static record
        if png_data is None:
            return self.s8(0).s16(0)
        assert len(png_data) <= 32767
        return self.s8(0).s16(len(png_data)).raw(png_data)


def save(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(bytes(data))


# ---------------------------------------------------------------------------------------------
# PNG

def png_rgba(w, h, pixels):
    """pixels: function (x, y) -> (r, g, b, a)."""
    raw = bytearray()
    for y in range(h):
        raw.append(0)
        for x in range(w):
            raw += bytes(pixels(x, y))
    return png_encode(w, h, 6, raw)


def png_encode(w, h, colour_type, raw):
    def chunk(tag, data):
        c = struct.pack('>I', len(data)) + tag + data
        return c + struct.pack('>I', zlib.crc32(tag + data) & 0xFFFFFFFF)
    ihdr = struct.pack('>IIBBBBB', w, h, 8, colour_type, 0, 0, 0)
    return b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', ihdr) + chunk(b'IDAT', zlib.compress(bytes(raw), 9)) + chunk(b'IEND', b'')


def rgb(c):
    return ((c >> 16) & 255, (c >> 8) & 255, c & 255)


def shade(c, f):
    r, g, b = rgb(c)
    return (min(255, int(r * f)) << 16) | (min(255, int(g * f)) << 8) | min(255, int(b * f))


def box_png(w, h, colour, frames=1, border=True):
    """Opaque strip of `frames` frames side by side; each frame a plain colour (a little brighter per frame)
    with a lighter 1-pixel border, so frames and images can be told apart."""
    fw = w // frames
    assert fw * frames == w
    cols = []
    for k in range(frames):
        c = shade(colour, 1.0 + 0.35 * k)
        cols.append((rgb(c), rgb(shade(c, 1.6) | 0x202020)))
    raw = bytearray()
    for y in range(h):
        raw.append(0)
        for x in range(w):
            k = x // fw
            fx_ = x - k * fw
            edge = border and (fx_ == 0 or y == 0 or fx_ == fw - 1 or y == h - 1)
            raw += bytes(cols[k][1] if edge else cols[k][0])
    return png_encode(w, h, 2, raw)


# 3x5 glyphs for the digit strips: 0-9 and '+' (CodecUtil.drawNumber uses glyph 10 for the leading sign)
GLYPHS = ['111101101101111', '010110010010111', '111001111100111', '111001111001111', '101101111001001',
          '111100111001111', '111100111101111', '111001001001001', '111101111101111', '111101111001111',
          '000010111010000']


def digits_png(gw, gh, colour):
    sx = gw // 4
    sy = gh // 6
    r, g, b = rgb(colour)

    def px(x, y):
        k = x // gw
        cx = (x - k * gw) // sx
        cy = (y - (gh - 5 * sy) // 2) // sy if y >= (gh - 5 * sy) // 2 else -1
        if 0 <= cx < 3 and 0 <= cy < 5 and GLYPHS[k][cy * 3 + cx] == '1':
            return (r, g, b, 255)
        return (0, 0, 0, 0)
    return png_rgba(gw * 11, gh, px)


def arrows_png(w, h, colour):
    r, g, b = rgb(colour)
    half = h // 2

    def px(x, y):
        if y < half:   # up arrow
            d = y
        else:          # down arrow
            d = h - 1 - y
        if abs(x - w // 2) <= d * w // (2 * half):
            return (r, g, b, 255)
        return (0, 0, 0, 0)
    return png_rgba(w, h, px)


# ---------------------------------------------------------------------------------------------
# Sounds: MIDI format 0

def vlq(n):
    out = [n & 0x7F]
    n >>= 7
    while n:
        out.insert(0, (n & 0x7F) | 0x80)
        n >>= 7
    return bytes(out)


def midi(notes, program=80, tempo=500000):
    """notes: list of (note, ticks); 96 ticks per quarter note. note 0 = rest."""
    trk = bytearray()
    trk += b'\x00\xFF\x51\x03' + struct.pack('>I', tempo)[1:]
    trk += b'\x00' + bytes([0xC0, program])
    pending = 0
    for note, dur in notes:
        if note == 0:
            pending += dur
            continue
        trk += vlq(pending) + bytes([0x90, note, 100])
        trk += vlq(dur) + bytes([0x80, note, 0])
        pending = 0
    trk += vlq(pending) + b'\xFF\x2F\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(trk)) + bytes(trk)


SOUNDS = [
    midi([(60, 48), (64, 48), (67, 48), (72, 48), (67, 48), (64, 48), (62, 48), (67, 96)], 81),  # 0 menu music (loops)
    midi([(45, 48), (45, 48), (57, 48), (45, 48), (43, 48), (43, 48), (55, 48), (47, 48)], 38),  # 1 race music (loops)
    midi([(84, 12)], 80),                          # 2 menu move
    midi([(72, 16), (76, 16), (79, 32)], 80),      # 3 upgrade bought
    midi([(40, 24), (36, 24)], 30),                # 4 player hit
    midi([(55, 24), (50, 36)], 30),                # 5 shield hit / knocked out
    midi([(79, 12), (86, 24)], 80),                # 6 pickup
    midi([(70, 24), (74, 24)], 81),                # 7 shield
    midi([(88, 16), (84, 24)], 81),                # 8 freeze
    midi([(60, 16), (67, 16)], 81),                # 9 drone
    midi([(48, 12), (43, 36)], 81),                # 10 pulse bomb
    midi([(76, 12), (72, 12)], 81),                # 11 disc shot
    midi([(52, 12), (47, 12), (40, 36)], 30),      # 12 enemy destroyed
    midi([(64, 48), (60, 48), (57, 48), (52, 144)], 81),   # 13 race lost
    midi([(60, 32), (64, 32), (67, 32), (72, 144)], 81),   # 14 race won
]

# ---------------------------------------------------------------------------------------------
# Strings

EN = {
    0: 'English', 1: 'Exit', 2: 'Help', 3: 'About', 4: 'Back', 5: 'Menu', 6: 'On', 7: 'Off', 8: 'Yes', 9: 'No',
    10: 'Back', 11: 'Select', 12: 'Resume', 13: 'Version', 14: 'Loading...', 15: 'Main menu', 16: 'Settings',
    17: 'Language', 18: 'Sound', 19: 'Music', 20: 'Sound', 21: 'Vibration', 22: 'View the licence terms online?',
    23: 'Please wait...', 24: 'Loading', 25: 'Press any key', 26: 'New game', 27: 'Controls', 28: 'Continue',
    29: 'Achievements', 30: 'Restart', 31: 'Enable sound?', 32: 'Quit to the main menu? This race will be lost.',
    33: 'Exit the game?', 38: 'Music', 39: 'Effects',
    61: 'Demo version: the first two levels are free. Play now?', 62: 'Buy the full game before you go?',
    63: 'Buy the full game to play the next levels?', 64: 'The demo has two levels. Buy the full game?',
    65: 'Get the full game to unlock every level.', 66: 'Licence', 71: 'Reset progress', 73: 'Quit to menu',
    79: 'GRID RACER\nRace the light roads, collect data, destroy the drones and take down the mothership.',
    85: 'Screen', 86: 'Erase all progress?', 87: 'Upgrades', 88: 'Level up!', 89: 'Race complete!',
    90: 'Data collected', 91: 'Enemies destroyed', 92: 'Bonus objective', 93: 'Total', 94: 'Level',
    95: 'required', 96: 'Race lost. Try again?', 97: 'Objective', 98: 'Start a new game? Your progress will be lost.',
    99: 'Select level', 100: 'XP', 103: 'Time bonus', 104: 'You were destroyed!', 105: 'Abilities', 106: 'Keys',
    107: 'Play the tutorial first?', 108: 'Tutorial', 109: 'Difficulty', 110: 'Easy', 111: 'Normal', 112: 'Hard',
    113: 'Choose the difficulty. You can change it later in Settings.', 114: 'Play',
    115: 'Visit our web site?', 116: 'More games', 117: 'The game will close to open the link.',
    118: 'Results', 119: 'Web site', 120: 'Information', 121: 'Open our web site?',
}
FR = {
    0: 'Français', 1: 'Quitter', 2: 'Aide', 3: 'À propos', 4: 'Retour', 5: 'Menu', 6: 'Activé', 7: 'Désactivé', 8: 'Oui',
    9: 'Non', 10: 'Retour', 11: 'Choisir', 12: 'Reprendre', 13: 'Version', 14: 'Chargement...',
    15: 'Menu principal', 16: 'Options', 17: 'Langue', 18: 'Son', 19: 'Musique', 20: 'Son', 21: 'Vibreur',
    22: 'Voir la licence en ligne ?', 23: 'Patientez...', 24: 'Chargement', 25: 'Appuyez sur une touche',
    26: 'Nouvelle partie', 27: 'Commandes', 28: 'Continuer', 29: 'Trophées', 30: 'Recommencer', 31: 'Activer le son ?',
    32: 'Revenir au menu ? La course sera perdue.', 33: 'Quitter le jeu ?', 38: 'Musique', 39: 'Effets',
    61: 'Version démo : les deux premiers niveaux sont gratuits. Jouer ?',
    62: 'Acheter le jeu complet avant de partir ?', 63: 'Acheter le jeu complet pour jouer aux niveaux suivants ?',
    64: 'La démo a deux niveaux. Acheter le jeu complet ?', 65: 'Achetez le jeu complet pour débloquer tous les niveaux.', 66: 'Licence',
    71: 'Effacer la progression', 73: 'Retour au menu',
    79: 'GRID RACER\nFoncez sur les routes de lumière, récupérez les données, détruisez les drones et abattez le vaisseau mère.',
    85: 'Écran', 86: 'Effacer toute la progression ?', 87: 'Améliorations', 88: 'Niveau supérieur !',
    89: 'Course terminée !', 90: 'Données', 91: 'Ennemis détruits', 92: 'Objectif bonus', 93: 'Total',
    94: 'Niveau', 95: 'requis', 96: 'Course perdue. Réessayer ?', 97: 'Objectif',
    98: 'Nouvelle partie ? La progression sera perdue.', 99: 'Choix du niveau', 100: 'XP',
    103: 'Bonus de temps', 104: 'Vous êtes détruit !', 105: 'Capacités', 106: 'Touches',
    107: 'Jouer le tutoriel d\'abord ?', 108: 'Tutoriel', 109: 'Difficulté', 110: 'Facile', 111: 'Normal',
    112: 'Difficile', 113: 'Choisissez la difficulté. Vous pourrez la changer dans les options.', 114: 'Jouer',
    115: 'Visiter notre site web ?', 116: 'Plus de jeux', 117: 'Le jeu va se fermer pour ouvrir le lien.',
    118: 'Résultats', 119: 'Site web', 120: 'Informations', 121: 'Ouvrir notre site web ?',
}


def string_table(d):
    return [d.get(i, '-') for i in range(122)]


HINTS_EN = ['Data cubes give experience. Collect them all!', 'Green cubes repair your bike.',
            'Red mines hurt: steer around them.', 'Each new level gives an upgrade point.',
            'Upgrade abilities between races.', 'Switch abilities with 2 and 8.',
            'The disc finds the nearest enemy by itself.', 'The shield protects you for a few seconds.',
            'Freeze stops every enemy on the screen.', 'Bonus objectives give extra experience.',
            'Stay in the middle of the road to keep your speed.']
HINTS_FR = ['Les cubes de données donnent de l\'expérience.', 'Les cubes verts réparent votre moto.',
            'Les mines rouges font mal : évitez-les.', 'Chaque niveau gagné donne un point d\'amélioration.',
            'Améliorez vos capacités entre les courses.', 'Changez de capacité avec 2 et 8.',
            'Le disque trouve tout seul l\'ennemi le plus proche.', 'Le bouclier vous protège quelques secondes.',
            'Le gel arrête tous les ennemis à l\'écran.', 'Les objectifs bonus donnent plus d\'expérience.',
            'Restez au milieu de la route pour garder votre vitesse.']

NAMES_EN = ['Test Track', 'Grid Entry', 'Data Stream', 'Neon Loop', 'Mothership Rising', 'Red Sector',
            'Hunters', 'Crossfire', 'Archive Run', 'Turret Valley', 'Full Sweep', 'Final Core']
NAMES_FR = ['Piste d\'essai', 'Entrée de la grille', 'Flux de données', 'Boucle néon', 'Le vaisseau mère',
            'Secteur rouge', 'Chasseurs', 'Feux croisés', 'Archives', 'Vallée des tourelles', 'Grand nettoyage',
            'Cœur final']
BRIEF_EN = ['A short track to test the bike.', 'Welcome to the grid. Learn to steer and shoot the drones.',
            'The grid is full of data. Pick up every cube you see.', 'The drones get faster. Use your abilities.',
            'A mothership blocks the road. Destroy it before the finish!',
            'Red sector: mines everywhere. Keep your eyes open.', 'Rival riders are hunting you. Hunt them first.',
            'Enemies come from both sides. Stay alive.', 'The archive is open. Take all the data you can.',
            'Heavy turrets guard the valley. Blow them up.', 'Clear the road of every enemy.',
            'The final mothership defends the core. End this!']
BRIEF_FR = ['Une piste courte pour tester la moto.', 'Bienvenue sur la grille. Apprenez à piloter et à tirer.',
            'La grille est pleine de données. Ramassez tous les cubes.',
            'Les drones vont plus vite. Utilisez vos capacités.',
            'Un vaisseau mère bloque la route. Détruisez-le avant l\'arrivée !',
            'Secteur rouge : des mines partout. Ouvrez l\'œil.', 'Des motos rivales vous chassent. Chassez-les.',
            'Les ennemis arrivent des deux côtés. Restez en vie.', 'Les archives sont ouvertes. Prenez toutes les données.',
            'De grosses tourelles gardent la vallée. Faites-les sauter.', 'Nettoyez la route de tous les ennemis.',
            'Le dernier vaisseau mère défend le cœur. Finissez-en !']
OBJ_EN = ['Reach the finish line.', 'Reach the finish line.\nBonus: finish without holding fire.',
          'Reach the finish line.\nBonus: collect all the data.',
          'Reach the finish line.\nBonus: use your abilities 20 times.',
          'Destroy the mothership.\nBonus: do not touch a single mine.',
          'Reach the finish line.\nBonus: finish without being hit.',
          'Reach the finish line.\nBonus: destroy all the rival riders.',
          'Reach the finish line.\nBonus: finish without being hit.',
          'Reach the finish line.\nBonus: collect all the data.',
          'Reach the finish line.\nBonus: destroy all the heavy turrets.',
          'Reach the finish line.\nBonus: destroy every enemy.',
          'Destroy the mothership.\nBonus: use all five abilities.']
OBJ_FR = ['Atteignez l\'arrivée.', 'Atteignez l\'arrivée.\nBonus : finissez sans tirer en continu.',
          'Atteignez l\'arrivée.\nBonus : récupérez toutes les données.',
          'Atteignez l\'arrivée.\nBonus : utilisez vos capacités 20 fois.',
          'Détruisez le vaisseau mère.\nBonus : ne touchez aucune mine.',
          'Atteignez l\'arrivée.\nBonus : finissez sans être touché.',
          'Atteignez l\'arrivée.\nBonus : détruisez toutes les motos rivales.',
          'Atteignez l\'arrivée.\nBonus : finissez sans être touché.',
          'Atteignez l\'arrivée.\nBonus : récupérez toutes les données.',
          'Atteignez l\'arrivée.\nBonus : détruisez toutes les grosses tourelles.',
          'Atteignez l\'arrivée.\nBonus : détruisez tous les ennemis.',
          'Détruisez le vaisseau mère.\nBonus : utilisez les cinq capacités.']
ENDING_EN = 'The last mothership is down and the core is safe. The grid is yours, rider. Thank you for playing!'
ENDING_FR = 'Le dernier vaisseau mère est abattu et le cœur est sauvé. La grille est à vous. Merci d\'avoir joué !'

# levelTexts: 0..11 briefings, 12 "Objective" title, 13..18 spare, 19 ending, 20..31 level names, 32..43 objectives
LT_BRIEF, LT_OBJ_TITLE, LT_ENDING, LT_NAME, LT_OBJ = 0, 12, 19, 20, 32


def level_texts(brief, obj_title, ending, names, objs):
    t = list(brief) + [obj_title] + ['-'] * 6 + [ending] + list(names) + list(objs)
    assert len(t) == 44 and t[19] == ending
    return t


ACH_EN = [('Rookie', 'Destroy 10 enemies.'), ('Hunter', 'Destroy 50 enemies.'),
          ('Exterminator', 'Destroy 100 enemies.'), ('Collector', 'Collect 10 data cubes.'),
          ('Archivist', 'Collect 50 data cubes.'), ('Data Master', 'Collect 100 data cubes.'),
          ('Giant Slayer', 'Defeat the first mothership.'), ('Grid Champion', 'Complete all 11 levels.'),
          ('Specialist', 'Upgrade one ability to the top level.'), ('All-Rounder', 'Unlock all 7 abilities.'),
          ('Fully Loaded', 'Upgrade every ability to the top level.'), ('Overachiever', 'Complete a bonus objective.'),
          ('Perfectionist', 'Complete 6 bonus objectives.'), ('Legend', 'Complete all 11 bonus objectives.')]
ACH_FR = [('Débutant', 'Détruisez 10 ennemis.'), ('Chasseur', 'Détruisez 50 ennemis.'),
          ('Exterminateur', 'Détruisez 100 ennemis.'), ('Collectionneur', 'Récupérez 10 cubes de données.'),
          ('Archiviste', 'Récupérez 50 cubes de données.'), ('Maître des données', 'Récupérez 100 cubes de données.'),
          ('Tueur de géant', 'Battez le premier vaisseau mère.'), ('Champion', 'Terminez les 11 niveaux.'),
          ('Spécialiste', 'Améliorez une capacité au maximum.'), ('Polyvalent', 'Débloquez les 7 capacités.'),
          ('Arsenal complet', 'Améliorez toutes les capacités au maximum.'),
          ('Ambitieux', 'Réussissez un objectif bonus.'), ('Perfectionniste', 'Réussissez 6 objectifs bonus.'),
          ('Légende', 'Réussissez les 11 objectifs bonus.')]

HELP_EN = ['4 / LEFT and 6 / RIGHT: steer the bike.', '5 / FIRE: use the selected ability.',
           '2 / UP and 8 / DOWN: select another ability.', 'Soft key: pause the race and open the menu.',
           '-', '-', '-', '-',
           'Left bar: your health. When it is empty the race is lost.', 'Right bar: your energy.',
           'Top right: the selected ability. It refills after each use.',
           'Top bar: your experience towards the next level.', 'Counter: the data collected in this race.']
HELP_FR = ['4 / GAUCHE et 6 / DROITE : diriger la moto.', '5 / FEU : utiliser la capacité choisie.',
           '2 / HAUT et 8 / BAS : choisir une autre capacité.', 'Touche écran : pause et menu.',
           '-', '-', '-', '-',
           'Barre de gauche : votre santé. Vide, la course est perdue.', 'Barre de droite : votre énergie.',
           'En haut à droite : la capacité choisie. Elle se recharge après usage.',
           'Barre du haut : votre expérience avant le niveau suivant.',
           'Compteur : les données récupérées pendant la course.']

ABIL_EN = [('Disc', 'Throws a disc at the nearest enemy ahead.'),
           ('Pulse Bomb', 'A blast that hurts every enemy around you.'),
           ('Drone', 'Launches a drone that fights for you for a while.'),
           ('Shield', 'Protects you from all damage for a few seconds.'),
           ('Freeze', 'Stops every enemy on the screen for a moment.'),
           ('Armor', 'More health for your bike.'),
           ('Power Cell', 'More energy for your bike.')]
ABIL_FR = [('Disque', 'Lance un disque sur l\'ennemi le plus proche.'),
           ('Bombe', 'Une explosion qui touche tous les ennemis autour de vous.'),
           ('Drone', 'Lance un drone qui se bat pour vous un moment.'),
           ('Bouclier', 'Vous protège de tous les dégâts quelques secondes.'),
           ('Gel', 'Arrête tous les ennemis à l\'écran un instant.'),
           ('Blindage', 'Plus de santé pour votre moto.'),
           ('Batterie', 'Plus d\'énergie pour votre moto.')]

TUT_EN = {
    0: 'The left bar shows your health. If it runs out, the race is lost.',
    1: 'The right bar shows your energy.',
    2: 'The icon at the top right is your selected ability.',
    3: 'The top bar fills with experience. When it is full you gain a level.',
    4: 'This counter shows how many data cubes you have collected.',
    9: 'Welcome, rider! Let us learn the basics of the grid.',
    10: 'Press 5 or FIRE to throw a disc at the enemy.',
    11: 'Well done! The disc finds the nearest enemy ahead by itself.',
    12: 'Press 2 or 8 to switch between your abilities.',
    13: 'PULSE BOMB: a blast that hurts every enemy around you.',
    14: 'Press 5 or FIRE to set off a pulse bomb.',
    15: 'DRONE: a helper that hunts enemies for a while.',
    16: 'Press 5 or FIRE to launch the drone.',
    17: 'FREEZE: stops every enemy on the screen for a moment.',
    18: 'Press 5 or FIRE to freeze the enemies.',
    19: 'SHIELD: protects you from damage for a few seconds.',
    20: 'Press 5 or FIRE to raise your shield.',
    21: 'You are ready! Steer with 4 and 6, and good luck on the grid.',
    22: 'Press 5 to try it', 23: 'Press 5 to continue', 27: 'Press 2 to select the next ability',
    28: 'Now press 8 to go back', 30: 'Good!', 32: 'Good!', 35: 'Good!',
}
TUT_FR = {
    0: 'La barre de gauche montre votre santé. Vide, la course est perdue.',
    1: 'La barre de droite montre votre énergie.',
    2: 'L\'icône en haut à droite est votre capacité choisie.',
    3: 'La barre du haut se remplit d\'expérience. Pleine, vous gagnez un niveau.',
    4: 'Ce compteur montre les cubes de données récupérés.',
    9: 'Bienvenue, pilote ! Apprenons les bases de la grille.',
    10: 'Appuyez sur 5 ou FEU pour lancer un disque sur l\'ennemi.',
    11: 'Bravo ! Le disque trouve tout seul l\'ennemi le plus proche.',
    12: 'Appuyez sur 2 ou 8 pour changer de capacité.',
    13: 'BOMBE : une explosion qui touche tous les ennemis autour de vous.',
    14: 'Appuyez sur 5 ou FEU pour déclencher la bombe.',
    15: 'DRONE : un allié qui chasse les ennemis un moment.',
    16: 'Appuyez sur 5 ou FEU pour lancer le drone.',
    17: 'GEL : arrête tous les ennemis à l\'écran un instant.',
    18: 'Appuyez sur 5 ou FEU pour geler les ennemis.',
    19: 'BOUCLIER : vous protège des dégâts quelques secondes.',
    20: 'Appuyez sur 5 ou FEU pour lever le bouclier.',
    21: 'Vous êtes prêt ! Dirigez avec 4 et 6, et bonne chance sur la grille.',
    22: 'Appuyez sur 5 pour essayer', 23: 'Appuyez sur 5 pour continuer',
    27: 'Appuyez sur 2 pour la capacité suivante', 28: 'Appuyez sur 8 pour revenir',
    30: 'Bien !', 32: 'Bien !', 35: 'Bien !',
}


def tutorial(d):
    return [d.get(i, '-') for i in range(36)]


def l18n(strings, hints, ltexts, ach, helps, abil, tut):
    w = W()
    w.s16(0)      # ignored
    w.s16(0)      # u16 F: no local frame records
    w.s16(0)      # ignored
    w.strings(strings).strings(hints).strings(ltexts)
    w.strings([a[0] for a in ach]).strings(helps).strings([a[1] for a in ach])
    w.strings([a[0] for a in abil]).strings([a[1] for a in abil]).strings(tut)
    return w.b


def make_strings():
    en = [string_table(EN), HINTS_EN, level_texts(BRIEF_EN, 'OBJECTIVE', ENDING_EN, NAMES_EN, OBJ_EN),
          ACH_EN, HELP_EN, ABIL_EN, tutorial(TUT_EN)]
    fr = [string_table(FR), HINTS_FR, level_texts(BRIEF_FR, 'OBJECTIF', ENDING_FR, NAMES_FR, OBJ_FR),
          ACH_FR, HELP_FR, ABIL_FR, tutorial(TUT_FR)]
    for a, b in zip(en, fr):
        assert len(a) == len(b)   # a language change copies into the first file's arrays
    save('l18n__en', l18n(*en))
    save('l18n__fr', l18n(*fr))
    w = W()
    w.strings(['en', 'fr'])
    w.utf('mrcURL').utf('jad:MRC-URL')   # licence check only when the JAD sets EnableMRC=ON and MRC-URL
    w.utf('demoURL__en').utf('http://www.example.com/buy?lang=en')
    w.utf('demoURL__fr').utf('http://www.example.com/buy?lang=fr')
    w.utf('portalURL').utf('http://www.example.com/games')
    w.utf('licenceURL').utf('http://www.example.com/licence')
    w.utf('disneyURL').utf('http://www.example.com/')
    w.utf('demoMsg__en').utf(EN[65])
    w.utf('demoMsg__fr').utf(FR[65])
    save('lang', w.b)
    # language buttons (first-run chooser): plain flag-like stripes
    save('lp__en', png_rgba(48, 32, lambda x, y: rgb(0x1F3F9F if y < 11 else (0xEFEFEF if y < 21 else 0xBF1F2F)) + (255,)))
    save('lp__fr', png_rgba(48, 32, lambda x, y: rgb(0x1F3F9F if x < 16 else (0xEFEFEF if x < 32 else 0xBF1F2F)) + (255,)))


# ---------------------------------------------------------------------------------------------
# Images

def hue(i, n, s=0.65, v=0.75):
    h = (i * 0.61803398875) % 1.0
    k = int(h * 6)
    f = h * 6 - k
    p, q, t = v * (1 - s), v * (1 - f * s), v * (1 - (1 - f) * s)
    r, g, b = [(v, t, p), (q, v, p), (p, v, t), (p, q, v), (t, p, v), (v, p, q)][k % 6]
    return (int(r * 255) << 16) | (int(g * 255) << 8) | int(b * 255)


# /iN: (width, height, frames)
ICONS = {0: (120, 64, 1), 1: (32, 16, 2), 2: (240, 320, 1), 3: (200, 30, 1), 4: (200, 30, 1), 5: (40, 10, 4),
         6: (108, 36, 3), 8: (100, 14, 1), 9: (100, 14, 1), 10: (100, 14, 1), 11: (240, 70, 1),
         12: (200, 28, 1), 13: (32, 16, 2), 14: (180, 80, 1), 29: (200, 40, 1), 30: (200, 56, 1),
         31: (200, 30, 1), 32: (48, 44, 1), 33: (224, 48, 1), 34: (224, 30, 1), 35: (224, 24, 1),
         36: (8, 8, 1), 37: (224, 24, 1), 38: (224, 26, 1), 39: (204, 200, 1)}
for _i in range(15, 29):
    ICONS[_i] = (40, 40, 1)


def make_icons():
    for i in range(40):
        if i == 7:
            save('i7', digits_png(8, 12, 0xFFE040))     # level numbers, 11 glyphs
            continue
        w, h, n = ICONS[i]
        colour = 0x10183A if i == 2 else hue(i, 40, 0.6, 0.55)
        save('i%d' % i, box_png(w, h, colour, n, border=(i != 2)))
    save('mt', box_png(200, 40, 0x1F8FBF))
    save('mt__fr', box_png(200, 40, 0x2F6FDF))
    save('br0', box_png(120, 60, 0x3F3F3F))
    save('splash', box_png(200, 120, 0x5F1F7F))


def bank_image(i):
    """Image bank of /l, index -> PNG or None (empty record)."""
    if i in (18, 19) or 27 <= i <= 38:
        return None
    if i == 39:
        return digits_png(8, 12, 0xFFFFFF)
    if i == 43:
        return arrows_png(16, 24, 0xFFFFFF)
    sizes = {0: (80, 30), 1: (80, 16), 2: (48, 14), 3: (30, 30), 4: (30, 30), 5: (200, 100),
             40: (20, 14), 41: (60, 20), 42: (34, 34)}
    if 6 <= i <= 26:
        w, h = 30, 30
    else:
        w, h = sizes[i]
    frames = 5 if i == 1 else 1
    if 6 <= i <= 12:
        colour = shade(hue(i - 6, 7), 0.55)          # ability icon, not selected
    elif 13 <= i <= 17:
        colour = 0x303030                            # reload overlay
    elif 20 <= i <= 26:
        colour = hue(i - 20, 7, 0.7, 0.95)           # ability icon, selected
    else:
        colour = hue(i + 50, 60, 0.5, 0.45)
    return box_png(w, h, colour, frames)


# ---------------------------------------------------------------------------------------------
# Sprites (/spr)

# id: (name, w, h, colour, lod).  lod: animations 0..6 shrink with distance; otherwise all 7 share one frame.
# ONE_SHOT sprites (effects) play each animation once and hide (Sprite.read: bit 7 of the frame count).
SPRITES = [
    ('guide', 40, 48, 0x20C0C0, False),        # 0  tutorial guide (menu)
    ('player', 44, 26, 0x30E0FF, False),       # 1  player bike
    ('shadow', 44, 8, 0x102030, False),        # 2  player overlay (shadow)
    ('wing', 16, 16, 0xFFF0A0, False),         # 3  player overlay (hit spark)
    ('tail', 30, 12, 0x40FF60, False),         # 4  player overlay (heal)
    ('explosion', 32, 32, 0xFF8020, True),     # 5
    ('freeze', 32, 32, 0xA0E0FF, True),        # 6
    ('hit', 24, 24, 0xFFFF80, True),           # 7
    ('data', 20, 20, 0xC0FF20, True),          # 8  data pickup
    ('health', 20, 20, 0x20FF60, True),        # 9  health pickup
    ('mine', 22, 12, 0xFF2060, True),          # 10 hazard
    ('enemy shot', 10, 10, 0xFF4020, True),    # 11
    ('player shot', 10, 10, 0x80FFFF, True),   # 12
    ('rival', 40, 24, 0xFFA020, True),         # 13 bonus targets 16/17
    ('mothership', 96, 40, 0xB02030, True),    # 14 boss 18
    ('escort', 36, 20, 0x9040E0, True),        # 15 escorts 19-21
    ('beam', 16, 16, 0xFFE000, True),          # 16 trail effect 34 / menu effect
    ('item', 24, 24, 0x60FF60, False),         # 17 tutorial item (menu)
    ('enemy', 40, 24, 0xFF3030, False),        # 18 tutorial enemy (menu)
    ('drone', 24, 16, 0x60FFB0, True),         # 19 deployable drone (type 6)
]
LOD_SCALE = [1.0, 0.8, 0.62, 0.48, 0.36, 0.27, 0.2]
ONE_SHOT = (3, 4, 5, 7)
S_GUIDE, S_PLAYER, S_SHADOW, S_WING, S_TAIL, S_EXPL, S_FREEZE, S_HIT, S_DATA, S_HEALTH, S_MINE, S_ESHOT, \
    S_PSHOT, S_RIVAL, S_BOSS, S_ESCORT, S_BEAM, S_ITEM, S_ENEMY, S_DRONE = range(20)


def make_sprites():
    frames = []
    defs = W()
    for sid, (name, w, h, colour, lod) in enumerate(SPRITES):
        anims = []
        if lod:
            for k, s in enumerate(LOD_SCALE):
                fw, fh = max(2, int(round(w * s))), max(2, int(round(h * s)))
                anims.append((len(frames), fw, fh))
                frames.append(box_png(fw, fh, colour))
        else:
            idx = len(frames)
            frames.append(box_png(w, h, colour))
            anims = [(idx, w, h)] * 7
        defs.u8(7)
        for idx, fw, fh in anims:
            if sid in ONE_SHOT:    # three steps of the same frame, then hidden
                defs.u8(0x80 | 3)
                for _ in range(3):
                    defs.s16(idx).s8(-(fw // 2)).s8(-fh).u8(2)
            else:
                defs.u8(1).s16(idx).s8(-(fw // 2)).s8(-fh).u8(4)
    w = W()
    w.s16(len(frames))
    for f in frames:
        w.frame(f)
    w.s16(len(SPRITES))
    w.raw(defs.b)
    save('spr', w.b)


# ---------------------------------------------------------------------------------------------
# Models

def mesh(vertices, faces, colour_sets, version):
    """version 0: x,y,z per vertex; version 1 (and GameStage.readModel): two ints per vertex."""
    assert len(vertices) <= 127 and len(faces) <= 127
    radius = max(math.sqrt(sum(c * c for c in v)) for v in vertices)
    w = W()
    w.s8(0).s32(fx(radius))
    w.s16(len(vertices))
    for v in vertices:
        for c in (v if version == 0 else v[:2]):
            w.s32(fx(c))
    w.s16(len(faces))
    for f in faces:
        for i in f:
            w.s8(i)
    w.s16(len(colour_sets))
    for cs in colour_sets:
        assert len(cs) == len(faces)
        for c in cs:
            w.s32(c)
    w.s16(len(colour_sets))      # second per-face table (s16), one set per colour set
    for cs in colour_sets:
        for _ in faces:
            w.s16(0)
    return w.b


def box(sx, sy, sz, z0, top, side, front):
    v = [(-sx, -sy, z0), (sx, -sy, z0), (sx, sy, z0), (-sx, sy, z0),
         (-sx, -sy, z0 + sz), (sx, -sy, z0 + sz), (sx, sy, z0 + sz), (-sx, sy, z0 + sz)]
    f = [(4, 5, 6), (4, 6, 7), (0, 1, 5), (0, 5, 4), (2, 3, 7), (2, 7, 6), (1, 2, 6), (1, 6, 5),
         (3, 0, 4), (3, 4, 7), (0, 2, 1), (0, 3, 2)]
    c = [top, top, front, front, front, front, side, side, side, side, side, side]
    return v, f, c


def make_models():
    # /o0: box (turrets 9/10), /o1: wedge (flying drones 11-15), 2 colour sets each
    v, f, c = box(1.2, 1.2, 1.6, -0.8, 0xFF6060, 0xA02020, 0xD03030)
    save('o0', mesh(v, f, [c, [shade(x, 1.4) | 0x202020 for x in c]], 0))
    v = [(-1.2, -1.0, -0.4), (1.2, -1.0, -0.4), (0.0, 1.4, -0.4), (-1.2, -1.0, 0.6), (1.2, -1.0, 0.6), (0.0, 1.4, 0.2)]
    f = [(3, 4, 5), (0, 1, 4), (0, 4, 3), (1, 2, 5), (1, 5, 4), (2, 0, 3), (2, 3, 5), (0, 2, 1)]
    c = [0xFFB040, 0xC07010, 0xC07010, 0x905008, 0x905008, 0x905008, 0x905008, 0x603000]
    save('o1', mesh(v, f, [c, [shade(x, 1.4) | 0x202020 for x in c]], 0))
    # road edge profiles (GameStage.readModel: x outward from the road edge, z up; -n = near point, n = far point)
    v = [(0.0, 0.0), (0.0, 0.7)]
    f = [(-1, 1, 2), (-1, 2, -2)]
    save('f0', mesh(v, f, [[0x00C0FF, 0x0090D0], [0x006080, 0x004868]], 1))
    save('f2', mesh(v, f, [[0xFF4040, 0xD02020], [0x802020, 0x601010]], 1))
    # track interval models (GameStage.readModel, drawn on both sides, mirrored): /f3 wall, /f4 gate
    # (/f4 has only end-cap faces on the near point: a post and half a crossbar reaching the road centre, x = -5)
    v = [(0.3, 0.0), (0.3, 3.0)]
    save('f3', mesh(v, f, [[0x8890A0, 0x70788A], [0x707888, 0x5A6272]], 1))
    v = [(0.3, 0.0), (0.9, 0.0), (0.9, 4.2), (0.3, 4.2), (-ROAD_WIDTH, 3.6), (0.3, 3.6), (-ROAD_WIDTH, 4.2)]
    c = [0xFFD040, 0xC09020, 0xFFFFFF, 0xD8D8D8]
    save('f4', mesh(v, [(1, 2, 3), (1, 3, 4), (5, 6, 4), (5, 4, 7)], [c, c], 1))
    # /f1: flat diamond billboard (x across, y up) for flat enemies
    v = [(0.0, 1.2), (1.2, 0.0), (0.0, -1.2), (-1.2, 0.0), (0.0, 0.0)]
    f = [(0, 1, 4), (1, 2, 4), (2, 3, 4), (3, 0, 4)]
    c = [0xE040FF, 0xA020C0, 0x701090, 0xA020C0]
    save('f1', mesh(v, f, [c, [shade(x, 1.4) | 0x202020 for x in c]], 1))
    # sprite objects (version 2): s8 sprite id ; s16 nAttr ; tag 0 -> s32 radius
    for mid, (sprite, radius) in enumerate([(S_DATA, 1.0), (S_HEALTH, 1.0), (S_MINE, 1.0), (S_RIVAL, 2.0),
                                            (S_BOSS, 4.0)]):
        save('v%d' % mid, W().s8(sprite).s16(1).s8(0).s32(fx(radius)).b)


V_DATA, V_HEALTH, V_MINE, V_RIVAL, V_BOSS = range(5)

# ---------------------------------------------------------------------------------------------
# Game data in /l (RoadRaceScene.readLevelData + MenuScreen.onLoadResources)

STEP_X, STEP_Y = 24, 4              # track points ahead / behind (sum <= 32)
SEG_LEN = 120.0                     # target world length of one Bezier segment
POINT_SPACING = 5.0                 # world units between track points
FRAME_TICK = int(FX * POINT_SPACING / SEG_LEN)
CLIP_LEFT = FRAME_TICK * STEP_X
ROAD_WIDTH = 5.0                    # road half-width (world units)
LOD_DEPTHS = [12, 20, 30, 42, 56, 75]   # segmentIndices (world units), then 0x7FFFFFFF
LEVEL_THRESHOLDS = [100, 250, 450, 700, 1000, 1350, 1750, 2200, 2700, 3250, 3850, 4500, 5200]
SKY = [0x101830, 0x0A1A3A, 0x101040, 0x1A0A30, 0x300810, 0x300A0A, 0x0A2A2A, 0x1A1A08, 0x081A30, 0x201030,
       0x0A0A20, 0x280818]
GROUND = [0x102010, 0x081828, 0x100828, 0x180820, 0x200808, 0x281008, 0x082018, 0x181808, 0x081420, 0x180C20,
          0x080818, 0x200810]


def write_game_data(w):
    w.s16(STEP_X).s16(STEP_Y)
    w.s32(fx(2.0))      # sectorCount: near-plane width (90 degree view with horizon 1.0)
    w.s32(fx(2.5))      # cameraHeight (above the player)
    w.s32(fx(6.0))      # basePhase (player depth)
    w.s32(fx(1.0))      # horizon (near plane)
    w.s32(fx(5.0))      # cameraDistance (behind the player)
    w.s32(fx(1.0))      # cameraOffset (extra camera lift)
    w.s32(fx(1.6))      # roll (screen centre height: 1.6 x 120 px)
    w.s32(fx(1.0))      # rollLimit (horizon height scale)
    w.s32(fx(1.1))      # gridSize (horizontal view ratio)
    w.bytes_([0])       # levelInts (unused)
    w.s32(CLIP_LEFT)
    w.s32(fx(ROAD_WIDTH))
    w.bytes_([1] * (len(LOD_DEPTHS) + 1))   # stageWeights: one animation per LOD band (>= 1)
    w.s16(0)            # ignored; no stageRanges ints since every weight is 1
    w.ints([fx(d) for d in LOD_DEPTHS] + [0x7FFFFFFF])   # segmentIndices
    w.s32(0).s8(0)      # ignored
    # reload times (frames) are scaled by the difficulty (x 60 % on easy) and must stay >= the 10 frames a
    # homing shot (Projectile) flies, else firing again re-aims the single shot in flight
    w.bytes_([20, 1, 19, 2, 18, 2, 17, 3])               # weapon0Stats: reload, damage per level
    w.bytes_([26, 2, 80, 23, 3, 95, 20, 4, 110, 17, 5, 127])  # weapon1Stats: reload, damage, radius
    w.shorts([60, 0, 100, 0, 55, 0, 130, 0, 50, 0, 160, 0, 45, 0, 200, 0])  # weapon2Stats: reload, -, drone time, -
    w.shorts([80, 0, 40, 70, 0, 50, 60, 0, 60, 50, 0, 80])  # weapon4Stats: reload, -, freeze time
    w.bytes_([90, 30, 80, 40, 70, 50, 60, 60])           # weapon3Stats: reload, shield time
    w.bytes_([60, 70, 80, 90, 100])                      # healthByLevel: health by ability 5 level (> 0)
    w.bytes_([50, 60, 70, 80, 90])                       # energyByLevel: energy by ability 6 level (> 0)
    w.bytes_([1, 2, 5, 9])                               # rankRequirements (player level per ability level)
    w.ints(LEVEL_THRESHOLDS)                             # EXP thresholds of ranks 2..14, ascending
    w.bytes_(list(range(1, 12)))                         # levelOrder: level-select tile -> stage
    # MenuScreen: guide, player, effect, item, enemy sprite ids
    w.s8(S_GUIDE).s8(S_PLAYER).s8(S_BEAM).s8(S_ITEM).s8(S_ENEMY)
    w.s16(0).s16(0)
    w.s16(12)
    for stage in range(12):
        w.s16(backdrop_id(stage))                        # levelMapIds: /tx<id> briefing background
        w.s16(2).s8(LT_BRIEF + stage).s8(LT_OBJ + stage)  # briefing pages (the last is the objective)
        w.s16(2).s8(LT_NAME + stage).s8(LT_OBJ_TITLE)     # page titles
        w.s16(0).s16(0)                                  # horizonOffset, roadOffset
        w.s32(SKY[stage]).s32(GROUND[stage])
        w.s16(0)                                         # no extra blocks


def backdrop_id(stage):
    return 6 if stage in (0, 1) else (stage % 6)


def road_id(stage):
    return 10 + stage % 3


def make_textures():
    # backdrops /tx0../tx6 (horizon strips, tiled; also the menu/briefing background; tx6 = tutorial)
    for i in range(7):
        col = hue(i + 3, 7, 0.6, 0.6)
        raw = bytearray()
        W_, H_ = 96, 48
        for y in range(H_):
            raw.append(0)
            for x in range(W_):
                top = 48 - (12 + ((x * 7 + i * 13) % 29) if (x // 8) % 2 else 6 + (x * 3) % 11)
                raw += bytes(rgb(col) if y >= top else rgb(shade(col, 0.35)))
        save('tx%d' % i, png_encode(W_, H_, 2, raw))
    # road textures /tx10../tx12: one row, left edge (x=0) to centre (x=31), mirrored by the game
    for k, (edge, road, mid) in enumerate([(0x40E0FF, 0x202830, 0x607080), (0xFF60C0, 0x281828, 0x705068),
                                           (0xFFC040, 0x282018, 0x706040)]):
        row = [edge] * 2 + [road] * 29 + [mid]
        raw = bytearray([0])
        for c in row:
            raw += bytes(rgb(c))
        save('tx%d' % (10 + k), png_encode(32, 1, 2, raw))


# ---------------------------------------------------------------------------------------------
# Levels

def bezier_straight(p, d, length):
    q = (p[0] + d[0] * length, p[1] + d[1] * length)
    return [p, (p[0] + d[0] * length / 3, p[1] + d[1] * length / 3),
            (p[0] + d[0] * length * 2 / 3, p[1] + d[1] * length * 2 / 3), q], q, d


def bezier_arc(p, d, radius, angle):
    """Arc of `angle` radians (positive = left turn) starting at p heading d."""
    sgn = 1 if angle > 0 else -1
    a = abs(angle)
    n = (-d[1] * sgn, d[0] * sgn)              # towards the centre
    c = (p[0] + n[0] * radius, p[1] + n[1] * radius)
    h0 = math.atan2(p[1] - c[1], p[0] - c[0])
    h1 = h0 + sgn * a
    q = (c[0] + radius * math.cos(h1), c[1] + radius * math.sin(h1))
    d2 = (d[0] * math.cos(angle) - d[1] * math.sin(angle), d[0] * math.sin(angle) + d[1] * math.cos(angle))
    k = 4.0 / 3.0 * math.tan(a / 4) * radius
    return [p, (p[0] + d[0] * k, p[1] + d[1] * k), (q[0] - d2[0] * k, q[1] - d2[1] * k), q], q, d2


def build_track(pieces):
    """pieces: ('S', length) or ('T', degrees, radius). Returns the list of Bezier segments [P0..P3] (2D)."""
    p, d = (0.0, 0.0), (0.0, 1.0)
    segs = []
    for piece in pieces:
        if piece[0] == 'S':
            n = max(1, int(round(piece[1] / SEG_LEN)))
            for _ in range(n):
                s, p, d = bezier_straight(p, d, piece[1] / n)
                segs.append(s)
        else:
            deg, radius = piece[1], piece[2]
            n = max(1, int(round(abs(deg) / 90.0)))
            for _ in range(n):
                s, p, d = bezier_arc(p, d, radius, math.radians(deg / n))
                segs.append(s)
    assert math.hypot(p[0], p[1]) < 0.5, ('track not closed', p)
    return segs


def track_shape(stage):
    turn = 1 if stage % 2 else -1            # alternate left-hand and right-hand circuits
    r = 80.0
    if stage in (0, 1, 5, 9):                 # rounded rectangle
        a, b = 240 + 40 * stage, 240
        return [('S', a), ('T', 90 * turn, r), ('S', b), ('T', 90 * turn, r),
                ('S', a), ('T', 90 * turn, r), ('S', b), ('T', 90 * turn, r)]
    if stage in (2, 6, 10, 4):                # stadium with long straights
        a = 360 + 30 * stage
        return [('S', a), ('T', 90 * turn, r), ('T', 90 * turn, r), ('S', a), ('T', 90 * turn, r), ('T', 90 * turn, r)]
    # rectangle with an S-bend on both long sides
    a, b = 180 + 20 * stage, 240
    return [('S', a), ('T', 45 * turn, r), ('T', -45 * turn, r), ('S', a), ('T', 90 * turn, r), ('S', b),
            ('T', 90 * turn, r), ('S', a), ('T', 45 * turn, r), ('T', -45 * turn, r), ('S', a),
            ('T', 90 * turn, r), ('S', b), ('T', 90 * turn, r)]


def curve(seg, t):
    p0, p1, p2, p3 = seg
    u = 1 - t
    pt = tuple(u * u * u * p0[i] + 3 * u * u * t * p1[i] + 3 * u * t * t * p2[i] + t * t * t * p3[i] for i in range(2))
    dv = tuple(3 * u * u * (p1[i] - p0[i]) + 6 * u * t * (p2[i] - p1[i]) + 3 * t * t * (p3[i] - p2[i]) for i in range(2))
    ln = math.hypot(*dv)
    return pt, (dv[0] / ln, dv[1] / ln)


def track_point(segs, pos, lateral):
    """World point at track position pos (in segments) and lateral offset (world units, > 0 = right)."""
    i = int(pos) % len(segs)
    pt, d = curve(segs[i], pos - int(pos))
    right = (d[1], -d[0])                      # GameStage.getSegmentPoint's right-hand side
    return (pt[0] + right[0] * lateral, pt[1] + right[1] * lateral)


# object-type table: coords int[10], sprite ids byte[3], shorts [hit points, damage/size, score]
# (the player takes damage x 10 / 40 on easy, / 15 on normal, / 10 on hard)
def type_table(stage, lap_points):
    t = {}
    dflt = ([1] * 10, [S_EXPL, S_FREEZE, S_HIT], [1, 1, 1])
    for i in range(41):
        t[i] = dflt
    hard = stage // 4                           # enemies get a little tougher
    t[6] = ([fx(2.0), 120, 10, 2, 2, 15, 100, 1, 1, 1], [S_DRONE, S_FREEZE, S_HIT], [1, 4, 0])
    t[9] = ([-60, 10, 20, 20, 3, 60, 1, 1, 1, 1], [S_EXPL, S_FREEZE, S_HIT], [3 + hard, 8 + 2 * hard, 30])
    t[10] = ([60, 10, 20, 20, 3, -60, 1, 1, 1, 1], [S_EXPL, S_FREEZE, S_HIT], [3 + hard, 8 + 2 * hard, 30])
    t[11] = ([-60, 5, 80, 90, 2, 1, 1, 1, 1, 1], [S_EXPL, S_FREEZE, S_HIT], [2 + hard, 6 + 2 * hard, 20])
    t[12] = ([60, 5, 80, 90, 2, 1, 1, 1, 1, 1], [S_EXPL, S_FREEZE, S_HIT], [2 + hard, 6 + 2 * hard, 20])
    t[13] = ([16384, 5, 100, 95, 2, 1, 1, 1, 1, 1], [S_EXPL, S_FREEZE, S_HIT], [2 + hard, 8 + 2 * hard, 25])
    t[14] = ([3, 5, 100, 95, 2, 1, 1, 1, 1, 1], [S_EXPL, S_FREEZE, S_HIT], [3 + hard, 8 + 2 * hard, 30])
    t[15] = ([16384, 5, 100, 95, 2, 1, 1, 1, 1, 1], [S_EXPL, S_FREEZE, S_HIT], [2 + hard, 8 + 2 * hard, 25])
    # rival riders: approach band, speed % (16 is met ahead and caught up; 17 starts beside the player), ...
    t[16] = ([2, 80, 100, 20, 30, 20, 60, 6, 130, 20], [S_EXPL, S_FREEZE, S_HIT], [4 + hard, 8, 50])
    t[17] = ([2, 110, 100, 20, 30, 20, 60, 6, 130, 20], [S_EXPL, S_FREEZE, S_HIT], [4 + hard, 8, 50])
    # mothership: hover height, speed %, descent frames, points ahead, mine interval, escort waits x3,
    # escort fire interval, player point that ends the fight (also the stage-11 progress bar maximum, != 0)
    t[18] = ([fx(3.0), 100, 6, 3, 40, 30, 40, 50, 25, max(40, lap_points - 60)], [S_EXPL, S_FREEZE, S_HIT],
             [20 + 10 * hard, 10, 300])
    t[19] = ([2, 30, 20, -20, 1, 1, 1, 1, 1, 1], [S_ESCORT, S_SHADOW, S_HIT], [3, 8, 40])
    t[20] = ([2, 35, 1, 1, 1, 1, 1, 1, 1, 1], [S_ESCORT, S_SHADOW, S_HIT], [3, 8, 40])
    t[21] = ([2, 35, 1, 1, 1, 1, 1, 1, 1, 1], [S_ESCORT, S_SHADOW, S_HIT], [3, 8, 40])
    # projectiles 22-33 and 40: speed (16.16 units/tick), lifetime (ticks), hit radius (16.16)
    for i in list(range(22, 34)) + [40]:
        spr = S_PSHOT if i in (27, 28, 29, 30) else S_ESHOT
        t[i] = ([fx(8.0), 40, fx(1.0), 1, 1, 1, 1, 1, 1, 1], [spr, S_HIT, S_HIT], [1, 5, 0])
    t[34] = ([8, 1, 1, 1, 1, 1, 1, 1, 1, 1], [S_BEAM, S_BEAM, S_BEAM], [1, 1, 0])   # beam trail: damage
    # pickups: value given to the player, pickup radius (distance2D units)
    t[35] = ([20, 2500, 1, 1, 1, 1, 1, 1, 1, 1], [S_HEALTH, S_HIT, S_HIT], [1, 0, 0])
    t[36] = ([10, 2500, 1, 1, 1, 1, 1, 1, 1, 1], [S_MINE, S_EXPL, S_HIT], [1, 10, 0])
    t[37] = ([40, 2500, 1, 1, 1, 1, 1, 1, 1, 1], [S_HEALTH, S_HIT, S_HIT], [1, 0, 0])
    t[38] = ([10, 2500, 1, 1, 1, 1, 1, 1, 1, 1], [S_DATA, S_HIT, S_HIT], [1, 0, 0])
    return t


def level_objects(stage, nseg):
    """Returns lists of (trackPos, lateral, z, kind, type, model) along the lap (positions in segments)."""
    objs = []
    L = float(nseg)

    def at(frac):
        return 0.15 * L + frac * 0.75 * L     # keep the first and last stretch free

    # data pickups (38): five on the road
    for k in range(5):
        objs.append((at(0.1 + 0.2 * k), [-2.5, 0.0, 2.5][k % 3], 0.5, 2, 38, V_DATA))
    # health pickups
    objs.append((at(0.45), 2.0, 0.5, 2, 35, V_HEALTH))
    if stage >= 6:
        objs.append((at(0.85), -2.0, 0.5, 2, 37, V_HEALTH))
    # hazards: mines
    for k in range(1 + stage // 4):
        objs.append((at(0.3 + 0.25 * k), [2.5, -2.5, 0.0][k % 3], 0.3, 2, 36, V_MINE))
    # enemies 9-15 (9/10 turrets beside the road, 11/12 fliers in a lane, 13-15 swerving fliers)
    pool = [11, 12, 9, 10, 13, 15, 14]
    count = 2 + min(stage, 8) // 2
    if stage in (9, 10):
        count += 2
    avail = pool[:min(len(pool), 2 + stage // 2)]
    for k in range(count):
        typ = avail[k % len(avail)]
        if stage == 9 and k < 2:
            typ = 9 + k
        pos = at(0.05 + 0.9 * k / max(1, count))
        if typ in (9, 10):
            objs.append((pos, -8.0 if typ == 9 else 8.0, 0.8, 0, typ, 0))
        elif typ == 14:
            objs.append((pos, 0.0, 1.5, 1, typ, 1))          # flat enemy
        else:
            objs.append((pos, 0.0, 1.0, 0, typ, 1))
    # bonus targets (rival riders 16/17)
    if stage in (3, 6, 7, 10):
        objs.append((at(0.2), 0.0, 0.0, 2, 16, V_RIVAL))
        objs.append((at(0.6), 0.0, 0.0, 2, 17, V_RIVAL))
    # boss stages: the mothership (its escorts 19-21 are made by it)
    if stage in (4, 11):
        objs.append((at(0.02), 0.0, 3.0, 2, 18, V_BOSS))
    objs.sort(key=lambda o: o[0])
    return objs


def write_interval(w, flags, model=-1, model_right=-1, values_a=(), default_a=0, sprite_a=-1, alt=0, sky=-1,
                   size=(0, 0), colour=0):
    w.s32(flags).s16(1)                    # flags, draw every track point
    w.s8(model).s8(model_right).s8(0).s8(0)  # wall models /f<id>, model colours (not the ground's)
    w.ints(list(values_a)).ints([])        # ground colour per depth band (near -> far)
    w.s32(default_a).s32(0)
    w.s8(-1).s8(-1)                        # no road cross-section change
    w.s32(fx(size[0])).s32(fx(size[1])).s32(colour).s32(0)   # rectangle (0x400): width, height, colour
    w.s16(sprite_a).s16(-1).s8(alt).s8(alt)  # background change (0x800): far image /tx<id>, no near layer
    w.s32(sky)                             # new sky colour (-1 = keep)


def level_intervals(stage, nseg):
    """Track intervals of the first two levels: definitions (write_interval keywords) and placements
    (start, end, definition index) in 16.16 track positions (segments of the lap)."""
    if stage not in (0, 1):
        return [], []
    sand = [blend(0x503818, SKY[stage], min(1.0, i / float(STEP_X))) for i in range(STEP_X + STEP_Y)]
    defs = [dict(flags=0x300, model=3, model_right=3),                  # 0: walls on both sides
            dict(flags=0x2 | 0x8, values_a=sand),                        # 1: both sides of the road turn sandy
            dict(flags=0x1 | 0x300, model=4, model_right=4)]             # 2: gate (end caps only)
    places = [(fx(3.2), fx(4.8), 0), (fx(6.0), fx(8.0), 1),
              (fx(nseg - 1.15), fx(nseg - 1.15) + 3 * FRAME_TICK, 2)]    # the gate before the last bend to the finish
    if stage == 0:
        # 3: a light block at the horizon while it lies in the walled stretch; 4/5: another sky and backdrop, and back
        defs += [dict(flags=0x400, size=(2 * ROAD_WIDTH + 2, 4.0), colour=0xC0D0E0),
                 dict(flags=0x800, sprite_a=3, sky=0x402050), dict(flags=0x800, alt=1)]
        places += [(fx(3.3), fx(4.7), 3), (fx(9.0), fx(9.2), 4), (fx(10.6), fx(10.8), 5)]
    return defs, places


def make_level(stage):
    segs = build_track(track_shape(stage))
    nseg = len(segs)
    lap_points = nseg * FX // FRAME_TICK
    objs = level_objects(stage, nseg)
    kinds = [[], [], []]
    decos = []
    for pos, lateral, z, kind, typ, model in objs:
        x, y = track_point(segs, pos, lateral)
        decos.append((kind, len(kinds[kind]), int(pos * FX)))
        kinds[kind].append((model, x, y, z, typ))
    w = W()
    # A: kind-0 objects (3D meshes)
    w.s16(len(kinds[0]))
    for model, x, y, z, typ in kinds[0]:
        w.s16(model).s32(fx(x)).s32(fx(y)).s32(fx(z))
        for v in (0, FX, 0, FX, 0, FX):   # identity rotation: sin/cos about X, Y, Z
            w.s32(v)
        w.s16(0).s16(0).s32(FX).s8(typ)   # colour set 0, unused, scale 1.0, type
    # B: kind-1 objects (flat meshes)
    w.s16(len(kinds[1]))
    for model, x, y, z, typ in kinds[1]:
        w.s16(model).s32(fx(x)).s32(fx(y)).s32(fx(z)).s16(0).s16(0).s32(FX).s8(typ)
    # C: kind-2 objects (sprite objects)
    w.s16(len(kinds[2]))
    for model, x, y, z, typ in kinds[2]:
        w.s16(model).s32(fx(x)).s32(fx(y)).s32(fx(z)).s8(0).s8(typ)
    # D: segments, decorations, track intervals
    w.s16(nseg)
    for seg in segs:
        for p in seg:
            w.s32(fx(p[0])).s32(fx(p[1])).s32(0)
    assert decos
    w.s16(len(decos))
    for row, col, pos in decos:
        w.s8(row).s16(col).s32(pos)
    defs, places = level_intervals(stage, nseg)
    w.s16(len(places))                     # Interval placements (Interval.readFrom)
    for start, end, index in places:
        w.s32(start).s32(end).s16(index)
    # E: track data
    w.s16(road_id(stage))                  # frameImageId: road texture
    w.s8(0 if stage % 2 == 0 else 2)       # modelKind: road edge profile /f0 or /f2
    w.s8(35)                               # bodyType: pooled drop objects
    w.s8(0).s8(0).s8(0)
    w.s8(2)                                # tireType: finish offset
    w.s8(S_PLAYER).s8(S_SHADOW).s8(S_WING).s8(S_TAIL)
    w.s16(0)                               # xOffsetA
    ground = GROUND[stage]
    fog = [blend(ground, SKY[stage], min(1.0, i / float(STEP_X))) for i in range(STEP_X + STEP_Y)]
    w.s16(4)
    w.s8(0).s16(backdrop_id(stage))        # horizon backdrop
    w.s8(4).ints(fog)                      # ground colour per depth band (near -> far)
    w.s8(5).s16(100)                       # reserve: XP bonus of the bonus objective
    w.s8(6).s16(50)                        # boost: time bonus
    w.s16(len(defs))                       # Interval definitions (Interval.readInto)
    for d in defs:
        write_interval(w, **d)
    table = type_table(stage, lap_points)
    w.s16(41)
    for typ in range(41):
        coords, sprites, shorts = table[typ]
        assert len(coords) == 10 and len(sprites) == 3 and len(shorts) == 3
        w.s8(typ).ints(coords)
        w.s16(2).s8(0).bytes_(sprites).s8(1).shorts(shorts)
    save('l%d' % stage, w.b)
    return nseg, lap_points, len(objs)


def blend(a, b, f):
    ra, ga, ba = rgb(a)
    rb, gb, bb = rgb(b)
    return (int(ra + (rb - ra) * f) << 16) | (int(ga + (gb - ga) * f) << 8) | int(ba + (bb - ba) * f)


# ---------------------------------------------------------------------------------------------

def make_bank():
    w = W()
    w.u8(44)
    for i in range(44):
        w.frame(bank_image(i))
    w.u8(len(SOUNDS))                       # sound block (SoundManager.load)
    for data in SOUNDS:
        w.s8(0)                             # format 0 = audio/midi
        w.bytes_(list(struct.unpack('%db' % len(data), data)))
    write_game_data(w)
    save('l', w.b)


def main():
    if not os.path.isdir(OUT):
        os.makedirs(OUT)
    make_strings()
    make_icons()
    make_textures()
    make_sprites()
    make_models()
    make_bank()
    for stage in range(12):
        nseg, lap_points, nobj = make_level(stage)
        print('l%d: %d segments, %d track points per lap, %d objects' % (stage, nseg, lap_points, nobj))


if __name__ == '__main__':
    main()
