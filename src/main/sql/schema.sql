-- The game server's database (MariaDB): load with
--   mysql chickenbrick < src/main/sql/schema.sql
-- Tables are those DB.java reads and writes; the catalogue below is what players can buy.

CREATE TABLE IF NOT EXISTS c2_users (id INT AUTO_INCREMENT PRIMARY KEY, ofid INT NOT NULL UNIQUE, name VARCHAR(64) DEFAULT '',
  ctime DATETIME, mtime TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP, points INT DEFAULT 0,
  showcase INT DEFAULT 1, wins INT DEFAULT 0, rating2 FLOAT DEFAULT 0, rating3 FLOAT DEFAULT 0, rating4 FLOAT DEFAULT 0,
  games2 INT DEFAULT 0, games3 INT DEFAULT 0, games4 INT DEFAULT 0, turns INT DEFAULT 0, streak INT DEFAULT 0,
  level INT DEFAULT 1, xp INT DEFAULT 0);

CREATE TABLE IF NOT EXISTS c2_customizations (id INT PRIMARY KEY, name VARCHAR(64) DEFAULT '', price INT DEFAULT 0,
  image VARCHAR(128) DEFAULT '', offX INT DEFAULT 0, offY INT DEFAULT 0, category VARCHAR(32) DEFAULT '');

CREATE TABLE IF NOT EXISTS c2_collectables (id INT PRIMARY KEY, name VARCHAR(64) DEFAULT '', price INT DEFAULT 0,
  image VARCHAR(128) DEFAULT '', offX INT DEFAULT 0, offY INT DEFAULT 0);

CREATE TABLE IF NOT EXISTS c2_user_customizations (id INT AUTO_INCREMENT PRIMARY KEY, user_id INT NOT NULL,
  customization_id INT NOT NULL, active TINYINT DEFAULT 0, UNIQUE (user_id, customization_id));

CREATE TABLE IF NOT EXISTS c2_user_collectables (id INT AUTO_INCREMENT PRIMARY KEY, user_id INT NOT NULL,
  collectable_id INT NOT NULL, active TINYINT DEFAULT 0, UNIQUE (user_id, collectable_id));

CREATE TABLE IF NOT EXISTS c2_ban (id INT AUTO_INCREMENT PRIMARY KEY, user_id INT NOT NULL, expires DATETIME NOT NULL);

CREATE TABLE IF NOT EXISTS c2_spammers (id INT AUTO_INCREMENT PRIMARY KEY, cid INT NOT NULL,
  ctime TIMESTAMP DEFAULT CURRENT_TIMESTAMP);

-- Every new player gets 34 (worn), 76, 78, 88 and 92. A COLOR image names a color_* drawable.
INSERT IGNORE INTO c2_customizations (id, name, price, image, offX, offY, category) VALUES
  (34, 'Cyan', 0, 'color_cyan.png', 0, 0, 'COLOR'),
  (30, 'Red', 100, 'color_red.png', 0, 0, 'COLOR'),
  (31, 'Blue', 100, 'color_blue.png', 0, 0, 'COLOR'),
  (32, 'Green', 100, 'color_green.png', 0, 0, 'COLOR'),
  (33, 'Yellow', 150, 'color_yellow.png', 0, 0, 'COLOR'),
  (35, 'Purple', 150, 'color_purple.png', 0, 0, 'COLOR'),
  (36, 'Undead', 400, 'color_undead.png', 0, 0, 'COLOR'),
  (88, 'Smooth', 0, 'texture_smooth.png', 0, 0, 'TEXTURE'),
  (89, 'Stripes', 200, 'texture_stripes.png', 0, 0, 'TEXTURE'),
  (76, 'Round Eyes', 0, 'eyes_round.png', 0, 0, 'EYES'),
  (77, 'Angry Eyes', 150, 'eyes_angry.png', 0, 0, 'EYES'),
  (78, 'Smile', 0, 'mouth_smile.png', 0, 0, 'MOUTH'),
  (79, 'Fangs', 150, 'mouth_fangs.png', 0, 0, 'MOUTH'),
  (92, 'Cap', 0, 'hat_cap.png', 0, 0, 'HATS'),
  (93, 'Top Hat', 500, 'hat_top.png', 0, 0, 'HATS'),
  (95, 'Mustache', 300, 'extra_mustache.png', 0, 0, 'EXTRAS'),
  (96, 'Monocle', 600, 'extra_monocle.png', 0, 0, 'EXTRAS');

INSERT IGNORE INTO c2_collectables (id, name, price, image, offX, offY) VALUES
  (1, 'Trophy', 300, 'coll_trophy.png', 0, 0),
  (2, 'Gem', 800, 'coll_gem.png', 0, 0),
  (3, 'Crown', 2000, 'coll_crown.png', 0, 0);
