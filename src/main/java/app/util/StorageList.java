/*
 * Reads /proc/mounts line by line and keeps each mount point under /storage/ or /mnt/ whose path
 * is not an emulated or system-internal mount and whose filesystem type is on a fixed list.
 * Volumes come back in file order with each path once. Any read or parse error ends the scan and
 * returns the volumes gathered so far.
 */
package app.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the mounted storage volumes found in /proc/mounts (mount points under /storage or /mnt).
 */
public final class StorageList {
	public static class StorageVolume {
		public final String path;
		public final String type;

		public StorageVolume(String path, String type) {
			this.path = path;
			this.type = type;
		}
	}

	private StorageList() {
	}

	public static List<StorageVolume> getVolumes() {
		List<StorageVolume> result = new ArrayList<>();
		List<String> seen = new ArrayList<>();
		try (BufferedReader reader = new BufferedReader(new FileReader("/proc/mounts"))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// device mount-point type options dump pass
				String[] parts = line.split(" ");
				if (parts.length < 3) continue;
				// /proc/mounts writes a space in a path as the octal escape \040; only that escape
				// is undone here.
				String path = parts[1].replace("\\040", " ");
				String type = parts[2];
				if (!path.startsWith("/storage/") && !path.startsWith("/mnt/")) continue;
				if (path.startsWith("/storage/emulated") || path.startsWith("/mnt/runtime")
						|| path.startsWith("/mnt/secure") || path.startsWith("/mnt/asec")
						|| path.startsWith("/mnt/obb") || path.startsWith("/mnt/user")) continue;
				if (!(type.equals("vfat") || type.equals("exfat") || type.equals("sdcardfs")
						|| type.equals("fuse") || type.equals("fuseblk") || type.equals("ntfs")
						|| type.equals("texfat") || type.equals("ext4"))) continue;
				// A path mounted twice keeps the type of its first line.
				if (seen.contains(path)) continue;
				seen.add(path);
				result.add(new StorageVolume(path, type));
			}
		} catch (Exception e) {
			// ignore
		}
		return result;
	}
}
