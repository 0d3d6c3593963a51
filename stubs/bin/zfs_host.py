#!/usr/bin/env python3
"""Stand-in for the host's ZFS, zpool, iSCSI (tgtadm, tgt-admin) and block-device commands (lsblk, ls of
/dev/disk/by-id and /dev/zvol) on a machine without ZFS. The small wrappers beside this file (zfs, zpool, tgtadm,
tgt-admin, lsblk, ls) call it as `zfs_host.py <command> <args...>`.

It keeps the host's disks, pools, datasets, snapshots and iSCSI targets as plain files in one state folder
(environment variable VALNETRA_HOST_STATE, default /tmp/valnetra-host):
  disks.json          the block devices (written with defaults on first use; edit it to give the host other disks)
  state.json          pools, datasets, snapshots, iSCSI targets and accounts
  snapshots/P/V@S/    a copy of the dataset's files taken by `zfs snapshot`
  dev/                /dev/disk/by-id links and /dev/zvol/P/V entries, shown through the `ls` stand-in
Mountpoints are real folders (/<pool>, /<pool>/<dataset>); used space is the size of the files in them.
"""
import fcntl
import io
import json
import os
import re
import shutil
import subprocess
import sys
import tarfile
import tempfile

STATE = os.environ.get("VALNETRA_HOST_STATE", "/tmp/valnetra-host")
DISKS_FILE = os.path.join(STATE, "disks.json")
STATE_FILE = os.path.join(STATE, "state.json")
SNAP_DIR = os.path.join(STATE, "snapshots")
DEV_DIR = os.path.join(STATE, "dev")
GIB = 1024 ** 3
VERSION = "zfs-2.1.11-1\nzfs-kmod-2.1.11-1"
COMPRESSIONS = re.compile(r"^(on|off|lzjb|gzip|gzip-[1-9]|zle|lz4|zstd|zstd-\d+)$")

DEFAULT_DISKS = [
    {"name": "sda", "size": 20 * GIB, "id": "scsi-0QEMU_QEMU_HARDDISK_drive-scsi0", "serial": "drive-scsi0",
     "children": [{"name": "sda1", "size": 20 * GIB - 1048576, "mountpoint": "/"}]},
    {"name": "sdb", "size": 8 * GIB, "id": "scsi-0QEMU_QEMU_HARDDISK_drive-scsi1", "serial": "drive-scsi1"},
    {"name": "sdc", "size": 8 * GIB, "id": "scsi-0QEMU_QEMU_HARDDISK_drive-scsi2", "serial": "drive-scsi2"},
    {"name": "sdd", "size": 16 * GIB, "id": "scsi-0QEMU_QEMU_HARDDISK_drive-scsi3", "serial": "drive-scsi3"},
    {"name": "sde", "size": 4 * GIB, "id": "scsi-0QEMU_QEMU_HARDDISK_drive-scsi4", "serial": "drive-scsi4"},
]


class Fail(Exception):
    def __init__(self, message, code=1):
        super().__init__(message)
        self.code = code


# ---------------------------------------------------------------- state

class Host:
    def __init__(self):
        os.makedirs(STATE, exist_ok=True)
        self.lock = open(os.path.join(STATE, ".lock"), "w")
        fcntl.flock(self.lock, fcntl.LOCK_EX)
        if not os.path.exists(DISKS_FILE):
            self._write(DISKS_FILE, DEFAULT_DISKS)
        with open(DISKS_FILE) as f:
            self.disks = json.load(f)
        if os.path.exists(STATE_FILE):
            with open(STATE_FILE) as f:
                self.s = json.load(f)
        else:
            self.s = {}
        for key in ("pools", "datasets", "snapshots", "targets", "accounts"):
            self.s.setdefault(key, {})
        self.s.setdefault("seq", 0)
        self._links()

    def close(self):
        fcntl.flock(self.lock, fcntl.LOCK_UN)
        self.lock.close()

    def save(self):
        self._write(STATE_FILE, self.s)
        self._links()

    @staticmethod
    def _write(path, data):
        fd, tmp = tempfile.mkstemp(dir=STATE)
        with os.fdopen(fd, "w") as f:
            json.dump(data, f, indent=1)
        os.replace(tmp, path)

    def _links(self):
        """/dev/disk/by-id links of the disks and /dev/zvol entries of the volumes, inside the state folder."""
        by_id = os.path.join(DEV_DIR, "disk", "by-id")
        shutil.rmtree(DEV_DIR, ignore_errors=True)
        os.makedirs(by_id)
        for d in self.disks:
            os.symlink("../../" + d["name"], os.path.join(by_id, d["id"]))
        for name, ds in self.s["datasets"].items():
            if ds["type"] == "volume":
                link = os.path.join(DEV_DIR, "zvol", name)
                os.makedirs(os.path.dirname(link), exist_ok=True)
                os.symlink("../" * (name.count("/") + 1) + ds["zd"], link)

    # disks
    def disk(self, given):
        base = given.rsplit("/", 1)[-1]
        for d in self.disks:
            if base in (d["name"], d["id"]) and given in (base, "/dev/" + d["name"], "/dev/disk/by-id/" + d["id"],
                                                          d["id"]):
                return d
        return None

    def pool_of_disk(self, d):
        for p, pool in self.s["pools"].items():
            for v in pool["vdevs"]:
                if v["disk"] == d["name"]:
                    return p
        return None

    # datasets
    def mountpoint(self, name):
        if "/" not in name:
            return self.s["pools"][name]["mountpoint"]
        ds = self.s["datasets"][name]
        return ds["props"].get("mountpoint") if ds["type"] == "filesystem" else None

    def prop(self, name, key, default=None):
        """(value, source) of a property, inherited from the parent datasets."""
        node = name
        while True:
            props = self.s["pools"][node]["props"] if "/" not in node else \
                self.s["datasets"].get(node, {}).get("props", {})
            if key in props:
                return props[key], "local" if node == name else "inherited from " + node
            if "/" not in node:
                return default, "default"
            node = node.rsplit("/", 1)[0]

    def exists(self, name):
        if "@" in name:
            return name in self.s["snapshots"]
        return name in self.s["datasets"] or name in self.s["pools"]

    def snapshots_of(self, name):
        return sorted((k for k in self.s["snapshots"] if k.split("@")[0] == name),
                      key=lambda k: self.s["snapshots"][k]["seq"])

    def clones_of(self, snapshot):
        return [n for n, ds in self.s["datasets"].items() if ds.get("origin") == snapshot]

    def children(self, name):
        return [n for n in self.s["datasets"] if n.startswith(name + "/")]

    def next_seq(self):
        self.s["seq"] += 1
        return self.s["seq"]

    # sizes
    def pool_size(self, p):
        return sum(self.disk_by_name(v["disk"])["size"] for v in self.s["pools"][p]["vdevs"] if v["role"] == "data")

    def disk_by_name(self, name):
        return next(d for d in self.disks if d["name"] == name)

    def pool_alloc(self, p):
        used = folder_bytes(self.s["pools"][p]["mountpoint"])
        for snap in self.s["snapshots"]:
            if snap.split("/")[0].split("@")[0] == p:
                used += self.snapshot_used(snap)
        return used

    def pool_free(self, p):
        return max(self.pool_size(p) - self.pool_alloc(p), 0)

    def snapshot_used(self, snap):
        """Bytes held only by the snapshot: its files that the live dataset no longer has unchanged."""
        copy = os.path.join(SNAP_DIR, snap)
        live = self.mountpoint(snap.split("@")[0]) if snap.split("@")[0] in self.s["datasets"] else None
        used = 0
        for root, _, files in os.walk(copy):
            for f in files:
                path = os.path.join(root, f)
                st = os.lstat(path)
                other = os.path.join(live, os.path.relpath(path, copy)) if live else None
                if not other or not os.path.isfile(other) or os.lstat(other).st_size != st.st_size \
                        or int(os.lstat(other).st_mtime) != int(st.st_mtime):
                    used += st.st_size
        return used

    def refer(self, name):
        if "@" in name:
            return folder_bytes(os.path.join(SNAP_DIR, name))
        mnt = self.mountpoint(name)
        if not mnt:
            return 0
        skip = {self.mountpoint(c) for c in self.children(name) if self.mountpoint(c)}
        return folder_bytes(mnt, skip)

    def used(self, name):
        if "@" in name:
            return self.snapshot_used(name)
        if "/" not in name:
            return self.pool_alloc(name)
        total = self.refer(name)
        for n in [name] + self.children(name):
            total += sum(self.snapshot_used(s) for s in self.snapshots_of(n))
            if n != name:
                total += self.refer(n)
        return total


def folder_bytes(path, skip=()):
    total = 0
    if not path or not os.path.isdir(path):
        return 0
    for root, dirs, files in os.walk(path):
        dirs[:] = [d for d in dirs if os.path.join(root, d) not in skip]
        for f in files:
            total += os.lstat(os.path.join(root, f)).st_size
    return total


def human(n):
    """Sizes as zfs and zpool print them: 0B, 512B, 96K, 1.20G, 12.5G, 600M."""
    if n < 1024:
        return "%dB" % n
    for unit in "KMGTP":
        n /= 1024.0
        if n < 1024 or unit == "P":
            if n == int(n) or n >= 100:
                return "%d%s" % (n, unit)
            return ("%.2f" if n < 10 else "%.1f") % n + unit


def table(header, rows, scripted=False):
    if scripted:
        return "\n".join("\t".join(str(c) for c in r) for r in rows)
    all_rows = ([header] if header else []) + rows
    widths = [max(len(str(r[i])) for r in all_rows) for i in range(len(all_rows[0]))]
    lines = []
    for r in all_rows:
        lines.append("  ".join(str(c).ljust(widths[i]) if i < len(r) - 1 else str(c) for i, c in enumerate(r)))
    return "\n".join(lines)


def copy_tree(src, dst):
    os.makedirs(dst, exist_ok=True)
    if os.path.isdir(src):
        shutil.copytree(src, dst, symlinks=True, dirs_exist_ok=True)


def clear_folder(path, keep=()):
    for entry in os.listdir(path):
        full = os.path.join(path, entry)
        if full in keep:
            continue
        if os.path.isdir(full) and not os.path.islink(full):
            shutil.rmtree(full)
        else:
            os.remove(full)


def options(args, with_value, flags=""):
    """Splits leading -x options; returns (dict of -x -> [values], remaining args)."""
    opts, rest, i = {}, [], 0
    while i < len(args):
        a = args[i]
        if a.startswith("-") and len(a) > 1 and a[1] in with_value:
            value = a[2:] if len(a) > 2 else args[i + 1]
            i += 0 if len(a) > 2 else 1
            opts.setdefault(a[:2], []).append(value)
        elif a.startswith("-") and len(a) > 1 and all(c in flags for c in a[1:]):
            for c in a[1:]:
                opts.setdefault("-" + c, []).append(True)
        else:
            rest.append(a)
        i += 1
    return opts, rest


def key_values(values):
    return dict(v.split("=", 1) for v in values or [])


# ---------------------------------------------------------------- zpool

def zpool(h, args):
    if not args:
        raise Fail("usage: zpool command args ...", 2)
    cmd, args = args[0], args[1:]
    pools = h.s["pools"]

    if cmd == "version":
        return VERSION
    if cmd == "list":
        opts, names = options(args, "o", "Hp")
        cols = (opts.get("-o") or ["name,size,alloc,free,health"])[0].split(",")
        exact = "-p" in opts
        for n in names:
            if n not in pools:
                raise Fail("cannot open '%s': no such pool" % n)
        rows = []
        for p in names or sorted(pools, key=lambda x: pools[x]["seq"]):
            values = {"name": p, "size": h.pool_size(p), "allocated": h.pool_alloc(p), "alloc": h.pool_alloc(p),
                      "free": h.pool_free(p), "health": pools[p]["health"],
                      "cap": "%d%%" % (100 * h.pool_alloc(p) // max(h.pool_size(p), 1))}
            row = []
            for c in cols:
                if c not in values:
                    raise Fail("bad property list: invalid property '%s'" % c, 2)
                v = values[c]
                row.append(v if exact or not isinstance(v, int) else human(v))
            rows.append(row)
        if not rows:
            return "no pools available" if "-H" not in opts else ""
        return table([c.upper() for c in cols], rows, "-H" in opts)
    if cmd == "status":
        names = [a for a in args if not a.startswith("-")] or sorted(pools)
        out = []
        for p in names:
            if p not in pools:
                raise Fail("cannot open '%s': no such pool" % p)
            pool = pools[p]
            out += ["  pool: " + p, " state: " + pool["health"]]
            if pool.get("removed"):
                out.append("remove: Removal of vdev %d copied 0B in 0h0m, completed" % pool["removed"])
            out += ["config:", "", "\t%-40s  %-8s %4s %5s %5s" % ("NAME", "STATE", "READ", "WRITE", "CKSUM"),
                    "\t%-40s  %-8s %4s %5s %5s" % (p, pool["health"], 0, 0, 0)]
            for role, title in (("data", None), ("log", "logs"), ("cache", "cache")):
                vdevs = [v for v in pool["vdevs"] if v["role"] == role]
                if vdevs and title:
                    out.append("\t" + title)
                for v in vdevs:
                    out.append("\t  %-38s  %-8s %4s %5s %5s" % (v["shown"], "ONLINE", 0, 0, 0))
            out += ["", "errors: No known data errors"]
        return "\n".join(out) if out else "no pools available"
    if cmd == "create":
        opts, rest = options(args, "moO", "fnd")
        opts2, rest = options(rest, "oO", "")
        if not rest:
            raise Fail("missing pool name argument", 2)
        p, spec = rest[0], rest[1:]
        if p in pools:
            raise Fail("cannot create '%s': pool already exists" % p)
        if not re.match(r"^[A-Za-z][\w.:-]*$", p):
            raise Fail("cannot create '%s': invalid character in pool name" % p)
        vdevs = parse_vdevs(h, spec, "-f" in opts)
        if not [v for v in vdevs if v["role"] == "data"]:
            raise Fail("invalid vdev specification: at least one toplevel vdev must be specified", 2)
        mnt = (opts.get("-m") or ["/" + p])[0]
        if os.path.isdir(mnt) and os.listdir(mnt):
            raise Fail("mountpoint '%s' exists and is not empty\nuse '-m' option to provide a different default" % mnt)
        props = key_values((opts.get("-O") or []) + (opts2.get("-O") or []))
        if "compression" in props and not COMPRESSIONS.match(props["compression"]):
            raise Fail("cannot create '%s': invalid property value '%s' for 'compression'" % (p, props["compression"]))
        os.makedirs(mnt, exist_ok=True)
        pools[p] = {"vdevs": vdevs, "props": props, "mountpoint": mnt, "health": "ONLINE", "seq": h.next_seq(),
                    "pool_props": key_values((opts.get("-o") or []) + (opts2.get("-o") or []))}
        h.save()
        return ""
    if cmd == "add":
        opts, rest = options(args, "o", "fn")
        p = need_pool(h, rest)
        vdevs = parse_vdevs(h, rest[1:], "-f" in opts)
        if not vdevs:
            raise Fail("missing vdev specification", 2)
        pools[p]["vdevs"] += vdevs
        h.save()
        return ""
    if cmd == "remove":
        p = need_pool(h, [a for a in args if not a.startswith("-")])
        for given in [a for a in args if not a.startswith("-")][1:]:
            vdev = find_vdev(h, p, given)
            if vdev is None:
                raise Fail("cannot remove %s: no such device in pool" % given)
            if vdev["role"] == "data" and len([v for v in pools[p]["vdevs"] if v["role"] == "data"]) == 1:
                raise Fail("cannot remove %s: operation not supported on this type of pool" % given)
            if vdev["role"] == "data" and h.pool_alloc(p) > h.pool_size(p) - h.disk_by_name(vdev["disk"])["size"]:
                raise Fail("cannot remove %s: out of space" % given)
            if vdev["role"] == "data":
                pools[p]["removed"] = pools[p]["vdevs"].index(vdev)
            pools[p]["vdevs"].remove(vdev)
        h.save()
        return ""
    if cmd == "destroy":
        p = need_pool(h, [a for a in args if not a.startswith("-")])
        for name in [n for n in h.s["datasets"] if n.split("/")[0] == p]:
            del h.s["datasets"][name]
        for snap in [n for n in h.s["snapshots"] if n.split("/")[0].split("@")[0] == p]:
            del h.s["snapshots"][snap]
        shutil.rmtree(os.path.join(SNAP_DIR, p), ignore_errors=True)
        mnt = pools.pop(p)["mountpoint"]
        h.save()
        shutil.rmtree(mnt, ignore_errors=True)
        return ""
    if cmd == "set":
        if len(args) < 2 or "=" not in args[0]:
            raise Fail("missing property=value argument", 2)
        p = need_pool(h, args[1:])
        pools[p]["pool_props"].update(key_values([args[0]]))
        h.save()
        return ""
    if cmd == "online":
        opts, rest = options(args, "", "et")
        p = need_pool(h, rest)
        for given in rest[1:]:
            if find_vdev(h, p, given) is None:
                raise Fail("cannot online %s: no such device in pool" % given)
        return ""
    if cmd == "import":
        return "no pools available to import"
    raise Fail("unrecognized command '%s'" % cmd, 2)


def need_pool(h, rest):
    if not rest:
        raise Fail("missing pool name", 2)
    if rest[0] not in h.s["pools"]:
        raise Fail("cannot open '%s': no such pool" % rest[0])
    return rest[0]


def parse_vdevs(h, spec, force):
    vdevs, role = [], "data"
    for word in spec:
        if word in ("log", "logs", "cache", "special", "dedup", "spare"):
            role = {"logs": "log"}.get(word, word)
            continue
        if re.match(r"^(mirror|raidz[123]?|draid)$", word):
            continue
        d = h.disk(word)
        if d is None:
            raise Fail("cannot open '%s': no such device in /dev\nmust be a full path or shorthand device name" % word)
        if d.get("children"):
            raise Fail("invalid vdev specification\nuse '-f' to override the following errors:\n"
                       "/dev/%s1 is mounted" % d["name"])
        other = h.pool_of_disk(d)
        if other or any(v["disk"] == d["name"] for v in vdevs):
            raise Fail("invalid vdev specification\nuse '-f' to override the following errors:\n"
                       "/dev/%s is part of active pool '%s'" % (d["name"], other or "(this one)"))
        vdevs.append({"disk": d["name"], "shown": word.rsplit("/", 1)[-1], "role": role})
    return vdevs


def find_vdev(h, p, given):
    d = h.disk(given)
    for v in h.s["pools"][p]["vdevs"]:
        if v["shown"] == given.rsplit("/", 1)[-1] or (d and v["disk"] == d["name"]):
            return v
    return None


# ---------------------------------------------------------------- zfs

def zfs(h, args):
    if not args:
        raise Fail("usage: zfs command args ...", 2)
    cmd, args = args[0], args[1:]
    ds = h.s["datasets"]

    if cmd == "version":
        return VERSION
    if cmd == "create":
        opts, rest = options(args, "oV", "spu")
        if len(rest) != 1:
            raise Fail("missing filesystem argument" if not rest else "too many arguments", 2)
        name = rest[0]
        parent = name.rsplit("/", 1)[0] if "/" in name else None
        if parent is None or "@" in name:
            raise Fail("cannot create '%s': missing dataset name" % name)
        if h.exists(name):
            raise Fail("cannot create '%s': dataset already exists" % name)
        if not h.exists(parent):
            raise Fail("cannot create '%s': parent does not exist" % name)
        props = key_values(opts.get("-o"))
        if props.get("encryption", "off") != "off":
            key = props.get("keylocation", "prompt")
            if not key.startswith("file://") or not os.path.isfile(key[7:]):
                raise Fail("Failed to open key material file: No such file or directory\n"
                           "cannot create '%s': unable to load key" % name)
        entry = {"type": "filesystem", "props": props, "seq": h.next_seq(), "keyloaded": True}
        if "-V" in opts:
            size = parse_size(opts["-V"][0])
            if size is None:
                raise Fail("bad volume size '%s'" % opts["-V"][0], 2)
            entry.update(type="volume", volsize=size, zd="zd%d" % (16 * entry["seq"]))
            props.pop("mountpoint", None)
        else:
            parent_mnt = h.mountpoint(parent)
            props.setdefault("mountpoint", os.path.join(parent_mnt, name.rsplit("/", 1)[1]))
            os.makedirs(props["mountpoint"], exist_ok=True)
        ds[name] = entry
        h.save()
        return ""
    if cmd == "snapshot":
        opts, rest = options(args, "o", "r")
        for snap in rest:
            name, _, short = snap.partition("@")
            if not short:
                raise Fail("cannot create snapshot '%s': missing '@' delimiter in snapshot name" % snap)
            if not h.exists(name):
                raise Fail("cannot open '%s': dataset does not exist" % name)
            if snap in h.s["snapshots"]:
                raise Fail("cannot create snapshot '%s': dataset already exists" % snap)
            copy = os.path.join(SNAP_DIR, snap)
            shutil.rmtree(copy, ignore_errors=True)
            mnt = h.mountpoint(name)
            copy_tree(mnt, copy)
            for child in h.children(name):
                if h.mountpoint(child):
                    shutil.rmtree(os.path.join(copy, os.path.relpath(h.mountpoint(child), mnt)), ignore_errors=True)
            h.s["snapshots"][snap] = {"seq": h.next_seq()}
        h.save()
        return ""
    if cmd == "clone":
        opts, rest = options(args, "o", "p")
        if len(rest) != 2:
            raise Fail("missing source snapshot or target dataset argument", 2)
        snap, name = rest
        if snap not in h.s["snapshots"]:
            raise Fail("cannot open '%s': dataset does not exist" % snap)
        if h.exists(name):
            raise Fail("cannot create '%s': dataset already exists" % name)
        if not h.exists(name.rsplit("/", 1)[0]):
            raise Fail("cannot create '%s': parent does not exist" % name)
        source = ds.get(snap.split("@")[0], {"type": "filesystem"})
        props = key_values(opts.get("-o"))
        entry = {"type": source["type"], "props": props, "origin": snap, "seq": h.next_seq(), "keyloaded": True}
        if source["type"] == "volume":
            entry.update(volsize=source["volsize"], zd="zd%d" % (16 * entry["seq"]))
        else:
            props.setdefault("mountpoint", os.path.join(h.mountpoint(name.rsplit("/", 1)[0]), name.rsplit("/", 1)[1]))
            copy_tree(os.path.join(SNAP_DIR, snap), props["mountpoint"])
        ds[name] = entry
        h.save()
        return ""
    if cmd == "rollback":
        opts, rest = options(args, "", "rRf")
        if len(rest) != 1 or "@" not in rest[0]:
            raise Fail("missing snapshot argument", 2)
        snap = rest[0]
        if snap not in h.s["snapshots"]:
            raise Fail("cannot open '%s': dataset does not exist" % snap)
        name = snap.split("@")[0]
        later = [s for s in h.snapshots_of(name) if h.s["snapshots"][s]["seq"] > h.s["snapshots"][snap]["seq"]]
        if later and "-r" not in opts and "-R" not in opts:
            raise Fail("cannot rollback to '%s': more recent snapshots or bookmarks exist\n"
                       "use '-r' to force deletion of the following snapshots and bookmarks:\n%s"
                       % (snap, "\n".join(later)))
        for s in later:
            if h.clones_of(s) and "-R" not in opts:
                raise Fail("cannot rollback to '%s': clones of previous snapshots exist\n"
                           "use '-R' to force deletion of the following clones and dependents:\n%s"
                           % (snap, "\n".join(h.clones_of(s))))
        for s in later:
            drop_snapshot(h, s)
        mnt = h.mountpoint(name)
        if mnt:
            keep = {h.mountpoint(c) for c in h.children(name) if h.mountpoint(c)}
            clear_folder(mnt, keep)
            copy_tree(os.path.join(SNAP_DIR, snap), mnt)
        h.save()
        return ""
    if cmd == "destroy":
        opts, rest = options(args, "", "rRfnpvd")
        if len(rest) != 1:
            raise Fail("missing dataset argument", 2)
        name = rest[0]
        if "@" in name:
            base = name.split("@")[0]
            if not h.exists(base):
                raise Fail("cannot open '%s': dataset does not exist" % base)
            if name not in h.s["snapshots"]:
                raise Fail("could not find any snapshots to destroy; check snapshot names.")
            if h.clones_of(name) and "-R" not in opts:
                raise Fail("cannot destroy '%s': snapshot has dependent clones\nuse '-R' to destroy the following "
                           "datasets:\n%s" % (name, "\n".join(h.clones_of(name))))
            for clone in h.clones_of(name):
                drop_dataset(h, clone)
            drop_snapshot(h, name)
            h.save()
            return ""
        if "/" not in name and name in h.s["pools"]:
            raise Fail("cannot destroy '%s': operation does not apply to pools\nuse 'zfs destroy -r %s' to destroy "
                       "all datasets in the pool\nuse 'zpool destroy %s' to destroy the pool itself"
                       % (name, name, name))
        if name not in ds:
            raise Fail("cannot open '%s': dataset does not exist" % name)
        below = h.children(name) + [s for n in [name] + h.children(name) for s in h.snapshots_of(n)]
        if below and "-r" not in opts and "-R" not in opts:
            raise Fail("cannot destroy '%s': filesystem has children\nuse '-r' to destroy the following datasets:\n%s"
                       % (name, "\n".join(below)))
        clones = [c for s in below if "@" in s for c in h.clones_of(s) if not c.startswith(name + "/")]
        if clones and "-R" not in opts:
            raise Fail("cannot destroy '%s': filesystem has dependent clones\nuse '-R' to destroy the following "
                       "datasets:\n%s" % (name, "\n".join(clones)))
        for clone in clones:
            drop_dataset(h, clone)
        drop_dataset(h, name)
        h.save()
        return ""
    if cmd == "set":
        if len(args) < 2 or "=" not in args[0]:
            raise Fail("missing property=value argument", 2)
        props = key_values([a for a in args if "=" in a])
        names = [a for a in args if "=" not in a]
        props = {{"compress": "compression"}.get(k, k): v for k, v in props.items()}
        for name in names:
            if not h.exists(name) or "@" in name:
                raise Fail("cannot open '%s': dataset does not exist" % name)
            if "compression" in props and not COMPRESSIONS.match(props["compression"]):
                raise Fail("cannot set property for '%s': bad property value '%s' for 'compression'"
                           % (name, props["compression"]))
            if "sync" in props and props["sync"] not in ("standard", "always", "disabled"):
                raise Fail("cannot set property for '%s': 'sync' must be one of 'standard | always | disabled'"
                           % name)
            target = h.s["pools"][name]["props"] if "/" not in name else ds[name]["props"]
            target.update(props)
            if "mountpoint" in props and "/" in name:
                os.makedirs(props["mountpoint"], exist_ok=True)
        h.save()
        return ""
    if cmd == "get":
        opts, rest = options(args, "os", "Hpr")
        if len(rest) < 1:
            raise Fail("missing property argument", 2)
        keys = rest[0].split(",")
        rows = []
        for name in rest[1:] or sorted(list(h.s["pools"]) + list(ds)):
            if not h.exists(name):
                raise Fail("cannot open '%s': dataset does not exist" % name)
            for key in keys:
                key = {"compress": "compression"}.get(key, key)
                value, source = get_prop(h, name, key)
                rows.append([name, key, value, source])
        return table(["NAME", "PROPERTY", "VALUE", "SOURCE"], rows, "-H" in opts)
    if cmd == "list":
        opts, rest = options(args, "otsS", "Hprd")
        types = (opts.get("-t") or ["filesystem,volume"])[0].split(",")
        if "all" in types:
            types = ["filesystem", "volume", "snapshot"]
        names = []
        for n in rest:
            if not h.exists(n):
                raise Fail("cannot open '%s': dataset does not exist" % n)
            names.append(n)
        if not rest:
            for p in sorted(h.s["pools"], key=lambda x: h.s["pools"][x]["seq"]):
                names.append(p)
                names += sorted(n for n in ds if n.split("/")[0] == p)
                names += sorted((n for n in h.s["snapshots"] if n.split("/")[0].split("@")[0] == p),
                                key=lambda n: h.s["snapshots"][n]["seq"])
            names = [n for n in names if kind(h, n) in types]
        cols = (opts.get("-o") or ["name,used,avail,refer,mountpoint"])[0].split(",")
        rows = [[list_value(h, n, c, "-p" in opts) for c in cols] for n in names]
        if not rows and not rest:
            return "no datasets available"
        return table([c.upper() for c in cols], rows, "-H" in opts)
    if cmd == "load-key":
        opts, rest = options(args, "L", "rna")
        for name in rest:
            if name not in ds:
                raise Fail("cannot open '%s': dataset does not exist" % name)
            if ds[name]["props"].get("encryption", "off") == "off" and not ds[name].get("encrypted"):
                raise Fail("Key load error: Keys must be loaded for encryption root of '%s' (%s)." % (name, name), 255)
            if ds[name]["keyloaded"]:
                raise Fail("Key load error: Key already loaded for '%s'." % name, 255)
            ds[name]["keyloaded"] = True
        h.save()
        return ""
    if cmd == "promote":
        if not args or args[-1] not in ds:
            raise Fail("cannot open '%s': dataset does not exist" % (args[-1] if args else ""))
        ds[args[-1]].pop("origin", None)
        h.save()
        return ""
    raise Fail("unrecognized command '%s'" % cmd, 2)


def parse_size(text):
    m = re.match(r"^(\d+(?:\.\d+)?)([KMGTP]?)B?$", text, re.I)
    if not m:
        return None
    return int(float(m.group(1)) * 1024 ** " KMGTP".index(m.group(2).upper() or " "))


def kind(h, name):
    if "@" in name:
        return "snapshot"
    return "filesystem" if "/" not in name else h.s["datasets"][name]["type"]


def get_prop(h, name, key):
    defaults = {"compression": "on", "recordsize": "128K", "sharenfs": "off", "sync": "standard",
                "encryption": "off", "keystatus": "-", "keyformat": "none"}
    if key in ("used", "available", "avail", "referenced", "refer", "mountpoint", "type", "origin", "volsize"):
        return list_value(h, name, key, False), "-"
    if "@" in name:
        name = name.split("@")[0]
    value, source = h.prop(name, key, defaults.get(key, "-"))
    if key == "keystatus" and "/" in name and h.prop(name, "encryption", "off")[0] != "off":
        value, source = ("available" if h.s["datasets"][name]["keyloaded"] else "unavailable"), "-"
    return value, source


def list_value(h, name, col, exact):
    size = lambda n: str(n) if exact else human(n)
    if col == "name":
        return name
    if col == "used":
        return size(h.used(name))
    if col in ("avail", "available"):
        return "-" if "@" in name else size(h.pool_free(name.split("/")[0]))
    if col in ("refer", "referenced"):
        return size(h.refer(name))
    if col == "mountpoint":
        return "-" if "@" in name else (h.mountpoint(name) or "-")
    if col == "type":
        return kind(h, name)
    if col == "origin":
        return h.s["datasets"].get(name, {}).get("origin", "-")
    if col == "volsize":
        return size(h.s["datasets"][name]["volsize"]) if kind(h, name) == "volume" else "-"
    raise Fail("bad property list: invalid property '%s'" % col, 2)


def drop_snapshot(h, snap):
    del h.s["snapshots"][snap]
    shutil.rmtree(os.path.join(SNAP_DIR, snap), ignore_errors=True)


def drop_dataset(h, name):
    for child in sorted(h.children(name), reverse=True) + [name]:
        for snap in h.snapshots_of(child):
            for clone in h.clones_of(snap):
                if clone in h.s["datasets"]:
                    drop_dataset(h, clone)
            drop_snapshot(h, snap)
        mnt = h.mountpoint(child)
        del h.s["datasets"][child]
        if mnt:
            shutil.rmtree(mnt, ignore_errors=True)


def zfs_send(args):
    """zfs send [-w] P/V@S: a JSON line describing the snapshot, then a tar of its files, on stdout."""
    h = Host()
    try:
        opts, rest = options(args, "", "wRvcLep")
        if len(rest) != 1 or rest[0] not in h.s["snapshots"]:
            raise Fail("cannot open '%s': dataset does not exist" % (rest[0] if rest else ""))
        snap = rest[0]
        source = h.s["datasets"].get(snap.split("@")[0], {"type": "filesystem", "props": {}})
        header = {"snapshot": snap, "type": source["type"], "volsize": source.get("volsize"),
                  "encrypted": source["props"].get("encryption", "off") != "off", "raw": "-w" in opts}
        buf = io.BytesIO()
        with tarfile.open(fileobj=buf, mode="w") as tar:
            tar.add(os.path.join(SNAP_DIR, snap), arcname=".")
    finally:
        h.close()
    sys.stdout.buffer.write((json.dumps(header) + "\n").encode() + buf.getvalue())
    return ""


def zfs_receive(args):
    opts, rest = options(args, "ox", "Fnuvsd")
    data = sys.stdin.buffer.read()
    if not data:
        raise Fail("cannot receive: failed to read from stream")
    head, _, body = data.partition(b"\n")
    header = json.loads(head)
    h = Host()
    try:
        if len(rest) != 1:
            raise Fail("missing snapshot argument", 2)
        name = rest[0]
        if h.exists(name):
            raise Fail("cannot receive new filesystem stream: destination '%s' exists\n"
                       "must specify -F to overwrite it" % name)
        if not h.exists(name.rsplit("/", 1)[0]):
            raise Fail("cannot receive new filesystem stream: parent of '%s' does not exist" % name)
        props = key_values(opts.get("-o"))
        if header["encrypted"]:
            props["encryption"] = "on"
        entry = {"type": header["type"], "props": props, "seq": h.next_seq(), "keyloaded": not header["raw"],
                 "encrypted": header["encrypted"]}
        snap = name + "@" + header["snapshot"].split("@")[1]
        copy = os.path.join(SNAP_DIR, snap)
        os.makedirs(copy, exist_ok=True)
        with tarfile.open(fileobj=io.BytesIO(body)) as tar:
            tar.extractall(copy)
        if header["type"] == "volume":
            entry.update(volsize=header["volsize"], zd="zd%d" % (16 * entry["seq"]))
        else:
            props.setdefault("mountpoint", os.path.join(h.mountpoint(name.rsplit("/", 1)[0]), name.rsplit("/", 1)[1]))
            copy_tree(copy, props["mountpoint"])
        h.s["datasets"][name] = entry
        h.s["snapshots"][snap] = {"seq": h.next_seq()}
        h.save()
    finally:
        h.close()
    return ""


# ---------------------------------------------------------------- iSCSI (tgt)

def tgtadm(h, args):
    opts = {}
    i = 0
    while i < len(args):
        if args[i].startswith("--"):
            key = args[i][2:]
            if key in ("force",):
                opts[key] = True
            else:
                opts[key] = args[i + 1] if i + 1 < len(args) else ""
                i += 1
        i += 1
    op, mode = opts.get("op"), opts.get("mode")
    targets, accounts = h.s["targets"], h.s["accounts"]
    tid = opts.get("tid")

    def target():
        if tid not in targets:
            raise Fail("tgtadm: can't find the target", 22)
        return targets[tid]

    if mode == "target" and op == "show":
        out = []
        for t in sorted(targets, key=int):
            tg = targets[t]
            out += ["Target %s: %s" % (t, tg["iqn"]), "    System information:", "        Driver: iscsi",
                    "        State: ready", "    I_T nexus information:", "    LUN information:",
                    "        LUN: 0", "            Type: controller", "            Backing store path: None"]
            for lun in sorted(tg["luns"], key=int):
                out += ["        LUN: %s" % lun, "            Type: disk",
                        "            Backing store path: %s" % tg["luns"][lun]]
            out += ["    Account information:"] + ["        " + u for u in tg["accounts"]]
            out += ["    ACL information:"] + ["        " + a for a in tg["acl"]]
        return "\n".join(out)
    if mode == "target" and op == "new":
        if tid in targets:
            raise Fail("tgtadm: this target already exists", 22)
        if any(t["iqn"] == opts.get("targetname") for t in targets.values()):
            raise Fail("tgtadm: this target already exists", 22)
        targets[tid] = {"iqn": opts.get("targetname"), "luns": {}, "accounts": [], "acl": []}
    elif mode == "target" and op == "delete":
        tg = target()
        if tg["acl"] and not opts.get("force"):
            raise Fail("tgtadm: this target is still active", 22)
        del targets[tid]
    elif mode == "target" and op in ("bind", "unbind"):
        tg = target()
        address = opts.get("initiator-address")
        if op == "bind" and address not in tg["acl"]:
            tg["acl"].append(address)
        elif op == "unbind":
            if address not in tg["acl"]:
                raise Fail("tgtadm: can't find the target", 22)
            tg["acl"].remove(address)
    elif mode == "logicalunit" and op == "new":
        tg = target()
        store = opts.get("backing-store", "")
        name = store[len("/dev/zvol/"):] if store.startswith("/dev/zvol/") else None
        if not (name and name in h.s["datasets"] and h.s["datasets"][name]["type"] == "volume") \
                and not os.path.exists(store):
            raise Fail("tgtadm: invalid request", 22)
        if opts.get("lun") in tg["luns"]:
            raise Fail("tgtadm: this logical unit number already exists", 22)
        tg["luns"][opts.get("lun")] = store
    elif mode == "account" and op == "new":
        if opts.get("user") in accounts:
            raise Fail("tgtadm: this account already exists", 22)
        accounts[opts.get("user")] = opts.get("password")
    elif mode == "account" and op == "delete":
        if opts.get("user") not in accounts:
            raise Fail("tgtadm: can't find the account", 22)
        del accounts[opts["user"]]
        for tg in targets.values():
            if opts["user"] in tg["accounts"]:
                tg["accounts"].remove(opts["user"])
    elif mode == "account" and op in ("bind", "unbind"):
        tg = target()
        user = opts.get("user")
        if user not in accounts:
            raise Fail("tgtadm: can't find the account", 22)
        if op == "bind" and user not in tg["accounts"]:
            tg["accounts"].append(user)
        elif op == "unbind" and user in tg["accounts"]:
            tg["accounts"].remove(user)
    else:
        raise Fail("tgtadm: unsupported mode/operation: %s %s" % (mode, op), 22)
    h.save()
    return ""


def tgt_admin(h, args):
    if "--dump" not in args:
        raise Fail("Usage: tgt-admin --dump", 1)
    out = ["default-driver iscsi"]
    for t in sorted(h.s["targets"], key=int):
        tg = h.s["targets"][t]
        out += ["", "<target %s>" % tg["iqn"]]
        out += ["\tbacking-store %s" % store for _, store in sorted(tg["luns"].items(), key=lambda x: int(x[0]))]
        out += ["\tincominguser %s PLEASE_CORRECT_THE_PASSWORD" % u for u in tg["accounts"]]
        out += ["\tinitiator-address %s" % a for a in tg["acl"]]
        out += ["</target>"]
    return "\n".join(out)


# ---------------------------------------------------------------- block devices

def lsblk(h, args):
    opts, rest = options(args, "oe", "JnbdpaS")
    cols = [c.lower() for c in (opts.get("-o") or ["NAME,TYPE,SIZE,MOUNTPOINT"])[0].split(",")]
    exact = "-b" in opts
    devices = []
    for d in h.disks:
        devices.append(dict(d, type="disk", path="/dev/" + d["name"], mountpoint=None))
    for name, ds in sorted(h.s["datasets"].items(), key=lambda x: x[1]["seq"]):
        if ds["type"] == "volume":
            devices.append({"name": ds["zd"], "type": "disk", "size": ds["volsize"], "path": "/dev/" + ds["zd"],
                            "mountpoint": None, "serial": None})

    def row(dev, parent=None):
        values = {"name": dev["name"], "type": dev.get("type", "part"), "mountpoint": dev.get("mountpoint"),
                  "path": dev.get("path", "/dev/" + dev["name"]), "serial": dev.get("serial") if not parent else None,
                  "size": dev["size"] if exact else human(dev["size"]).replace("B", "") or "0"}
        for c in cols:
            if c not in values:
                raise Fail("lsblk: unknown column: %s" % c.upper(), 1)
        return {c: values[c] for c in cols}

    if "-J" in opts:
        blocks = []
        for dev in devices:
            entry = row(dev)
            if dev.get("children"):
                entry["children"] = [row(c, dev) for c in dev["children"]]
            blocks.append(entry)
        return json.dumps({"blockdevices": blocks}, indent=3)
    rows = []
    for dev in devices:
        rows.append([row(dev)[c] or "" for c in cols])
        for child in dev.get("children", []):
            rows.append([("`-" + str(v)) if c == "name" else (v or "") for c, v in row(child, dev).items()])
    return table(None if "-n" in opts else [c.upper() for c in cols], rows)


def ls(args):
    """ls of /dev/disk/by-id and /dev/zvol/...: the real ls run on the state folder's copy of those entries."""
    host = Host()  # holds the state lock while ls runs: every other command rebuilds these entries
    mapped = [DEV_DIR + a[4:] if a.startswith(("/dev/disk/by-id", "/dev/zvol")) else a for a in args]
    real = "/bin/ls" if os.path.exists("/bin/ls") else "/usr/bin/ls"
    run = subprocess.run(["ls"] + mapped, executable=real, stdout=subprocess.PIPE, stderr=subprocess.PIPE)
    host.close()
    sys.stdout.write(run.stdout.decode().replace(DEV_DIR, "/dev"))
    sys.stderr.write(run.stderr.decode().replace(DEV_DIR, "/dev"))
    return run.returncode


# ---------------------------------------------------------------- main

def main():
    command, args = sys.argv[1], sys.argv[2:]
    if command == "ls":
        return ls(args)
    try:
        if command == "zfs" and args[:1] == ["send"]:
            zfs_send(args[1:])
            return 0
        if command == "zfs" and args[:1] in (["receive"], ["recv"]):
            zfs_receive(args[1:])
            return 0
        h = Host()
        try:
            out = {"zfs": zfs, "zpool": zpool, "tgtadm": tgtadm, "tgt-admin": tgt_admin, "lsblk": lsblk}[command](h, args)
        finally:
            h.close()
    except Fail as e:
        sys.stderr.write(str(e) + "\n")
        return e.code
    if out:
        print(out)
    return 0


if __name__ == "__main__":
    sys.exit(main())
