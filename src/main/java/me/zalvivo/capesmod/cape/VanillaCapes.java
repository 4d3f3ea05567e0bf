package me.zalvivo.capesmod.cape;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The game's capes offered as presets: their id (kept in the settings and shared with peers), the
 * name shown on their card and their texture hash on Mojang's texture server.
 */
public final class VanillaCapes {

	/** One preset. The hash is lower-case, as the account's profile answer names its capes. */
	public record Entry(String id, String displayName, String textureHash) {
	}

	/** In card order. The first one is the preset chosen by default. */
	public static final List<Entry> ALL = List.of(
			new Entry("vanilla", "Vanilla", "ab2460b951248fdd2909f91ffa34db214ed0b8b3b6b5230418f5e081103d3446"),
			new Entry("migrator", "Migrator", "184a278f88f0b8e022141a5338bfc480f60b1e6321b67a90be00478b71e637c2"),
			new Entry("cherry_blossom", "Cherry Blossom", "6ad904a7355406ecdb49131d1e5208b7922489fd346161d7ee42b47ba6540d00"),
			new Entry("anniversary", "15th Anniversary", "e1a1ceaf4157bc2b1055f4dd9c40a4886ff1d032ac92ddaed96bf895c18d0509"),
			new Entry("pan", "Pan", "d1b832147eb2e51df3f70721196ca36fc71d695a30483e33a65a1847c696f3ae"),
			new Entry("purple_heart", "Purple Heart", "079c43f3ecd4c4c76d699ee6ed496d79b5d291244cd5cb7bfeb89439f2d5bbed"),
			new Entry("follower", "Follower's", "aef1d3540c0fc2213eeb1e94ccb2898c66ca5c386af2c0369f4775a79318d94b"),
			new Entry("common", "Common", "162bbb3fd0361b6b22ed95c9d14c8f3037edd1ba6f01454016b222fbb7734ddb"));

	private VanillaCapes() {
	}

	/** The preset with this id, or null for an unknown (or null) id. */
	@Nullable
	public static Entry byId(String id) {
		for (Entry entry : ALL) {
			if (entry.id().equals(id)) return entry;
		}
		return null;
	}
}
