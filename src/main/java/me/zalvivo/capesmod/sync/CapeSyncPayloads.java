/*
 * Defines the two custom packets of the cape exchange: Announce carries the local player's cape
 * from client to server, and Update carries one player's UUID and cape from server to client. Both
 * encode the cape through the shared write/read pair, so they share one wire layout. register()
 * has to run before either side sends or receives these types, because it binds each type to its
 * codec.
 */
package me.zalvivo.capesmod.sync;

import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class CapeSyncPayloads {

    private CapeSyncPayloads() {
    }

    /** Client to server: the local cape. */
    public record Announce(SharedCape cape) implements CustomPacketPayload {

        /**
         * The capesmod:announce identifier is the channel name, so it must be the same on client
         * and server.
         */
        public static final Type<Announce> TYPE =
                new Type<>(Identifier.fromNamespaceAndPath("capesmod", "announce"));

        /**
         * The codec routes encoding to the instance write and decoding to the static read, which
         * keeps the field order in one place.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Announce> CODEC =
                CustomPacketPayload.codec((payload, buf) -> payload.write(buf), Announce::read);

        private void write(RegistryFriendlyByteBuf buf) {
            CapeSyncPayloads.write(buf, cape);
        }

        private static Announce read(RegistryFriendlyByteBuf buf) {
            return new Announce(CapeSyncPayloads.read(buf));
        }

        @Override
        public Type<Announce> type() {
            return TYPE;
        }
    }

    /** Server to client: who is showing which cape. */
    public record Update(UUID player, SharedCape cape) implements CustomPacketPayload {

        public static final Type<Update> TYPE =
                new Type<>(Identifier.fromNamespaceAndPath("capesmod", "update"));

        public static final StreamCodec<RegistryFriendlyByteBuf, Update> CODEC =
                CustomPacketPayload.codec((payload, buf) -> payload.write(buf), Update::read);

        private void write(RegistryFriendlyByteBuf buf) {
            // The UUID goes before the cape, and read takes them back in that same order.
            buf.writeUUID(player);
            CapeSyncPayloads.write(buf, cape);
        }

        private static Update read(RegistryFriendlyByteBuf buf) {
            return new Update(buf.readUUID(), CapeSyncPayloads.read(buf));
        }

        @Override
        public Type<Update> type() {
            return TYPE;
        }
    }

    /**
     * The wire layout is kind, then id, then back, with each string capped at its SharedCape
     * limit. writeEnum sends the constant's ordinal, so reordering SharedCape.Kind changes how
     * packets decode.
     */
    private static void write(FriendlyByteBuf buf, SharedCape cape) {
        buf.writeEnum(cape.kind());
        buf.writeUtf(cape.id(), SharedCape.MAX_ID_LENGTH);
        buf.writeUtf(cape.back(), SharedCape.MAX_BACK_LENGTH);
    }

    private static SharedCape read(FriendlyByteBuf buf) {
        var kind = buf.readEnum(SharedCape.Kind.class);
        var id = buf.readUtf(SharedCape.MAX_ID_LENGTH);
        // The back field may be missing: never read past the buffer.
        var back = buf.isReadable() ? buf.readUtf(SharedCape.MAX_BACK_LENGTH) : "";
        return new SharedCape(kind, id, back);
    }

    /**
     * Announce is registered only as serverbound and Update only as clientbound, matching the
     * direction each one travels.
     */
    public static void register() {
        PayloadTypeRegistry.serverboundPlay().register(Announce.TYPE, Announce.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(Update.TYPE, Update.CODEC);
    }
}
