#!/usr/bin/env python3
"""Stand-in for the app's transit data servers: builds the route databases from the stand-in's data set.

Reads stubs/server/src/main/resources/dataset.json and writes zlib-compressed SQLite files with the
tables and columns that app/notifications/BusDatabase.kt reads:
  - src/main/res/raw/bus                                  (shipped with the app: Chinese, all routes)
  - stubs/server/src/main/resources/db/dat_{region}_{lang}.z  (served by the stand-in as the update download,
    region twn = all routes, tpe = Taipei, tcc = Taichung; lang zh or en)
Run: python3 stubs/server/make_bus_db.py   (python3 standard library only)
"""
import hashlib
import json
import os
import sqlite3
import tempfile
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
ROOT = os.path.normpath(os.path.join(HERE, "..", ".."))
DATASET = os.path.join(HERE, "src", "main", "resources", "dataset.json")
SERVER_DB_DIR = os.path.join(HERE, "src", "main", "resources", "db")
APP_RAW_BUS = os.path.join(ROOT, "src", "main", "res", "raw", "bus")

REGIONS = {"twn": None, "tpe": "tpe", "tcc": "tcc"}
LANGS = ("zh", "en")


def stop_id(route_key, path_id, index):
    """Same rule as Dataset.stopId in the server: unique per route, path and position."""
    return route_key * 1000 + path_id * 100 + index + 1


def route_md5(route, lang):
    """Same rule as Dataset.routeMd5 in the server."""
    text = "%s|%d|%s|%s" % (lang, route["key"], route["name"][lang],
                             "|".join("%d:%s" % (p["id"], ",".join(p["stops"])) for p in route["paths"]))
    return hashlib.md5(text.encode("utf-8")).hexdigest()


def build(data, city, lang):
    fd, path = tempfile.mkstemp(suffix=".sqlite")
    os.close(fd)
    db = sqlite3.connect(path)
    db.executescript("""
        create table routes(provider text, hash_md5 text, route_key integer primary key, route_id integer,
            route_name text, description text, category text, sequence integer, rtrip integer,
            official_route_name text);
        create table paths(route_key integer, path_id integer, path_name text);
        create table stops(route_key integer, path_id integer, stop_id integer, stop_name text,
            sequence integer, lon real, lat real);
        create table station_providers(provider_id integer, provider_type integer, provider_name_zh text,
            provider_name_en text, logo text);
        create table airport_information(airport_id integer, airport_code text, airport_name text);
        create table airport_route(airport_code text, provider text, route_key integer, route_name text,
            description text);
    """)
    stations = data["stations"]
    routes = [r for r in data["routes"] if city is None or r["city"] == city]
    for r in routes:
        db.execute("insert into routes values(?,?,?,?,?,?,?,?,?,?)",
                   (r["provider"], route_md5(r, lang), r["key"], r["id"], r["name"][lang], r["desc"][lang],
                    r["category"][lang], r["seq"], 0, r["name"][lang]))
        for p in r["paths"]:
            db.execute("insert into paths values(?,?,?)", (r["key"], p["id"], p["name"][lang]))
            for i, ref in enumerate(p["stops"]):
                s = stations[ref]
                db.execute("insert into stops values(?,?,?,?,?,?,?)",
                           (r["key"], p["id"], stop_id(r["key"], p["id"], i), s["name"][lang], i + 1,
                            s["lon"], s["lat"]))
    for sp in data["stationProviders"]:
        db.execute("insert into station_providers values(?,?,?,?,?)",
                   (sp["id"], sp["type"], sp["name"]["zh"], sp["name"]["en"], sp["logo"]))
    keys = {r["key"]: r for r in routes}
    for a in data["airports"]:
        served = [keys[k] for k in a["routes"] if k in keys]
        if not served:
            continue
        db.execute("insert into airport_information values(?,?,?)", (a["id"], a["code"], a["name"][lang]))
        for r in served:
            db.execute("insert into airport_route values(?,?,?,?,?)",
                       (a["code"], r["provider"], r["key"], r["name"][lang], r["desc"][lang]))
    db.commit()
    db.close()
    with open(path, "rb") as f:
        raw = f.read()
    os.remove(path)
    return zlib.compress(raw, 9)


def main():
    with open(DATASET, encoding="utf-8") as f:
        data = json.load(f)
    os.makedirs(SERVER_DB_DIR, exist_ok=True)
    for region, city in REGIONS.items():
        for lang in LANGS:
            out = os.path.join(SERVER_DB_DIR, "dat_%s_%s.z" % (region, lang))
            with open(out, "wb") as f:
                f.write(build(data, city, lang))
            print(out)
    os.makedirs(os.path.dirname(APP_RAW_BUS), exist_ok=True)
    with open(APP_RAW_BUS, "wb") as f:
        f.write(build(data, None, "zh"))
    print(APP_RAW_BUS)


if __name__ == "__main__":
    main()
