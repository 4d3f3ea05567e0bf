package me.zalvivo.capesmod.cosmetic;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** Per-face UVs from a Bedrock model, drawn by FaceCube. */
class FaceCubeTest {

    /**
     * A 4-pixel cube with two faces: "up" stored flipped, as Bedrock keeps it, and "north" turned
     * a quarter. The other four sides are not drawn.
     */
    @Test
    void bedrockFacesLandOnTheirSidesWithTheirRectanglesAndTurns() throws Exception {
        String model = """
                {"minecraft:geometry":[{"description":{"texture_width":16,"texture_height":16},
                 "bones":[{"name":"box","pivot":[0,24,0],"cubes":[{"origin":[-2,20,-2],"size":[4,4,4],
                  "uv":{"up":{"uv":[8,4],"uv_size":[-4,-4]},
                        "north":{"uv":[0,0],"uv_size":[4,4],"uv_rotation":90}}}]}]}]}""";
        CosmeticBundle.Cube cube = CosmeticBundle.parse(zip(model)).bones().get(0).cubes().get(0);
        FaceCube baked = new FaceCube(cube.x(), cube.y(), cube.z(), cube.w(), cube.h(), cube.d(),
                cube.inflate(), cube.faces(), 16, 16);

        List<float[]> vertices = new ArrayList<>();
        baked.compile(new PoseStack().last(), recorder(vertices), 0xF000F0, 0, 0xFFFFFFFF);

        // Up: the model's low-Y side (Y points down), with the rectangle unflipped: 4,0 to 8,4,
        // taken top right, top left, bottom left, bottom right.
        // North: the low-Z side; a quarter turn hands each corner the next one's UV.
        float q = 1 / 16f;
        assertArrayEquals(new float[][]{
                {2 * q, 0, 2 * q, 8 * q, 0}, {-2 * q, 0, 2 * q, 4 * q, 0},
                {-2 * q, 0, -2 * q, 4 * q, 4 * q}, {2 * q, 0, -2 * q, 8 * q, 4 * q},
                {2 * q, 0, -2 * q, 0, 0}, {-2 * q, 0, -2 * q, 0, 4 * q},
                {-2 * q, 4 * q, -2 * q, 4 * q, 4 * q}, {2 * q, 4 * q, -2 * q, 4 * q, 0}},
                vertices.toArray(new float[0][]));
    }

    /** Records x, y, z, u, v of each vertex. */
    private static VertexConsumer recorder(List<float[]> out) {
        return new VertexConsumer() {
            @Override
            public VertexConsumer addVertex(float x, float y, float z) {
                out.add(new float[]{x, y, z, 0, 0});
                return this;
            }

            @Override
            public VertexConsumer setUv(float u, float v) {
                out.get(out.size() - 1)[3] = u;
                out.get(out.size() - 1)[4] = v;
                return this;
            }

            @Override
            public VertexConsumer setColor(int r, int g, int b, int a) {
                return this;
            }

            @Override
            public VertexConsumer setOverlay(int overlay) {
                return this;
            }

            @Override
            public VertexConsumer setLight(int light) {
                return this;
            }

            @Override
            public VertexConsumer setNormal(float x, float y, float z) {
                return this;
            }
        };
    }

    private static byte[] zip(String model) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "png", png);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("model.json"));
            zip.write(model.getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("texture.png"));
            zip.write(png.toByteArray());
        }
        return out.toByteArray();
    }
}
