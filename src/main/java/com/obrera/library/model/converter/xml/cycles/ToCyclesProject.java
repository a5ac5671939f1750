/*
 * Writes a Cycles scene description into project.xml inside the render task's output directory and
 * returns that file with the sample count to use. convert emits the camera, the background, a
 * fixed sun and then, when a project is present, the earth and every floor's children, each handed
 * to a type-specific sub-converter or, for ItemNs items, turned into shaders, lights and mesh
 * includes from cached model data. Every light and emissive shader is counted, and the total picks
 * the integrator settings. ConvertState carries the output folders, reusable scratch buffers, the
 * material map and the progress and mesh counters that all these steps share.
 */
package com.obrera.library.model.converter.xml.cycles;

import android.util.Pair;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g3d.model.data.ModelData;
import com.badlogic.gdx.graphics.g3d.model.data.ModelMaterial;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.obrera.library.R;
import com.obrera.library.model.MaterialInfo;
import com.obrera.library.model.Texture;
import com.obrera.library.model.converter.Converter;
import com.obrera.library.model.converter.xml.cycles.materials.CyclesMaterialLight;
import com.obrera.library.model.converter.xml.cycles.materials.CyclesMaterialProjectBackground;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemEarth;
import com.obrera.library.model.item.ItemFloor;
import com.obrera.library.model.item.ItemGround;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.model.item.ItemMaterial;
import com.obrera.library.model.item.ItemNs;
import com.obrera.library.model.item.ItemPr;
import com.obrera.library.model.item.ItemProject;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.model.item.ItemWall;
import com.obrera.library.model.item.ItemWindow;
import com.obrera.library.model.manager.TextureManager;
import com.obrera.library.services.XmlBuilder;
import com.obrera.library.services.renderrealistic.RenderCamera;
import com.obrera.library.services.renderrealistic.RenderCyclesData;
import com.obrera.library.services.renderrealistic.RenderIntegratorSettings;
import com.obrera.library.services.renderrealistic.RenderProgress;
import com.obrera.library.services.renderrealistic.RenderTask;
import com.obrera.library.services.renderrealistic.RenderVariant;
import com.obrera.library.services.utility.Colors;
import com.obrera.library.services.utility.ErrorMessageException;
import com.obrera.library.widget.editor.editor3d.model.Model3DInstance;
import com.obrera.library.widget.editor.editor3d.model.asset.loader.AssetManager3DModelLoader;
import com.obrera.library.widget.editor.editor3d.model.asset.loader.ModelMaterialExtended;
import com.obrera.library.widget.editor.editor3d.model.asset.loader.ModelMeshExtended;
import com.obrera.library.widget.editor.editor3d.model.builder.BuilderWall;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Singleton converter whose injected loader and texture manager are used by getModel and
 * createMaterialMap; the sub-converter fields below are created once and reused for every
 * conversion.
 */
@Singleton
public class ToCyclesProject implements Converter<ToCyclesProject.ItemConverterProject, RenderCyclesData>{

    private final ToCyclesModel converterModel = new ToCyclesModel();
    private final ToCyclesMaterial converterMaterial = new ToCyclesMaterial();
    private final ToCyclesItemLayout converterItemLayout = new ToCyclesItemLayout();
    private final ToCyclesWall converterWall = new ToCyclesWall();
    private final ToCyclesGround converterGround = new ToCyclesGround();
    private final ToCyclesPr converterPr = new ToCyclesPr();
    private final ToCyclesEarth converterEarth = new ToCyclesEarth();

    /**
     * Supplies raw model data by model id for getModel; injected, so it is only set after
     * injection has run on this instance.
     */
    @Inject protected AssetManager3DModelLoader loader;
    /**
     * Resolves model texture file names, saves texture maps to disk and supplies MaterialInfo; it
     * is also handed to every ConvertState.
     */
    @Inject protected TextureManager textureManager;

    @Override
    public RenderCyclesData convert(ItemConverterProject data) throws Exception {

        // Creating the state already creates the output and textures folders, so a folder that
        // cannot be made aborts the conversion here with an IOException.
        final ConvertState state = new ConvertState(data, textureManager);
        final XmlBuilder builder = new XmlBuilder("cycles", state.fileProject);
        // Per-conversion cache of loaded models keyed by model id, so a model used by many items
        // is converted and written to disk once.
        final Map<String, ToCyclesModel.LoadedModelData> models = new HashMap<>();

        state.setProgress(0, 1);

        createCamera(builder, data);
        createBackground(builder);
        addSun(builder, 2);

        // Starts at one to count the sun that addSun has just added.
        int lights = 1;

        if(state.item != null){

            // Emits the shared material named __wall_close__ from BuilderWall.material once per
            // project, before any floor is converted.
            new ToCyclesItemMaterial().convert(new ToCyclesItemMaterial.ItemConverterDataMaterial(builder, state, BuilderWall.material, 0, "__wall_close__", null));

            final List<Pair<Integer, ItemFloor>> list = state.item.getFloors(true);
            // The extra one is the earth, which is counted as a loaded step before the floors.
            int total = 1;

            for(Pair<Integer, ItemFloor> itemFloorData: list){
                Item[] children = itemFloorData.second.getChildren();
                total += children ==null ? 0:children.length;
            }

            // Set before the first incrementLoaded so progress is never divided by the initial
            // zero; with 10 floor children, total is 11 and each step adds 0.2 / 11 of progress.
            state.setTotal(total);

            lights += addItem(builder, state, models, state.item.getEarth(), 0);

            state.incrementLoaded();

            float floorZ = 0;
            // Floors are stacked: each floor starts at the summed scaled heights of the floors
            // before it, so floors of heights 300 and 280 start at 0, to3DScale(300) and
            // to3DScale(300) + to3DScale(280).
            for(Pair<Integer, ItemFloor> itemFloorData: list){
                lights += addFloor(builder, state, models, itemFloorData.second, floorZ);
                floorZ += ItemLayout.to3DScale(itemFloorData.second.getHeight());
            }
        }

        // The render variant turns the counted light sources into integrator settings, so every
        // light added above must be included in this count.
        final RenderIntegratorSettings integratorSettings = data.getRenderVariant().createIntegratorSettings(lights);

        setupIntegrator(builder, integratorSettings);

        builder
            .begin("film")
                .set("exposure", 1)
                .set("filter_width", 1.5f)
            .end("film");

        // Closes the document; nothing may be written to the builder after this call.
        builder.finish();

        state.setProgress(1, 1);

        // Returns the written project file together with the sample count chosen from the light
        // total.
        return new RenderCyclesData(state.fileProject, integratorSettings.getSamples());
    }

    /**
     * Writes ambient occlusion, volume sampling and opacity settings, then lets the project
     * background material write its shader inside the same background element.
     */
    private void createBackground(XmlBuilder builder) {

        builder
            .begin("background")
                .set("ao_factor","0.2")
				.set("ao_distance","10.0")
                .set("volume_sampling_method","equiangular")
                .set("transparent","false");

        new CyclesMaterialProjectBackground().create(builder);

        builder.end("background");
    }

    /**
     * Branched path tracing with a fixed seed of 0. max_bounce and transparent_max_bounce take
     * lightsBouncesMax, while the diffuse, glossy, transmission and volume bounce caps all take
     * lightsBouncesMin; aa_samples comes from the settings and every other per-type sample count
     * is 1.
     */
    private void setupIntegrator(XmlBuilder builder, RenderIntegratorSettings settings) {

        builder
            .begin("integrator")
                .set("method", "branched_path")
                    .set("seed", 0)
                    .set("sample_clamp_direct", 0.95f)
                    .set("sample_clamp_indirect", 0.95f)
                    .set("sample_all_lights_direct", "true")
                    .set("sample_all_lights_indirect", settings.sampleAllIndirect ? "true" : "false")
                    .set("min_bounce", settings.lightsBouncesMin)
                    .set("max_bounce", settings.lightsBouncesMax)
                    .set("transparent_min_bounce", settings.lightsBouncesMin)
                    .set("transparent_max_bounce", settings.lightsBouncesMax)
                    .set("max_diffuse_bounce", settings.lightsBouncesMin)
                    .set("max_glossy_bounce", settings.lightsBouncesMin)
                    .set("max_transmission_bounce", settings.lightsBouncesMin)
                    .set("max_volume_bounce", settings.lightsBouncesMin)
                    .set("transparent_shadows", "true")
                    .set("filter_glossy", 5)
                    .set("volume_step_size", 0.1f)
                    .set("volume_max_steps", 1024)
                    .set("diffuse_samples", 1)
                    .set("glossy_samples", 1)
                    .set("transmission_samples", 1)
                    .set("ao_samples", 1)
                    .set("aa_samples", settings.samplesAA)
                    .set("mesh_light_samples", 1)
                    .set("subsurface_samples", 1)
                    .set("volume_samples", 1)
            .end("integrator");
    }

    /**
     * Converts every child of one floor at the floor's base height and advances progress once per
     * child; a floor without children adds nothing and returns zero lights.
     */
    private int addFloor(XmlBuilder builder, ConvertState state, Map<String, ToCyclesModel.LoadedModelData> models, ItemFloor itemFloor, float floorZ) throws Exception {

        final Item[] list = itemFloor.getChildren();
        int lights = 0;

        if(list != null){
            for(Item item : list){
                lights += addItem(builder, state, models, item, floorZ);
                state.incrementLoaded();
            }
        }

        return lights;
    }

    /**
     * Routes an item to its converter by runtime type and returns how many light sources it added;
     * only the ItemNs branch can return more than zero, and items of any other type are skipped
     * without output.
     */
    private int addItem(XmlBuilder builder, ConvertState state, Map<String, ToCyclesModel.LoadedModelData> models, Item item, float floorZ) throws Exception {

        if(item instanceof ItemNs){
            return addMesh(builder, state, models, (ItemNs) item, floorZ);
        }else if(item instanceof ItemPr){
            converterPr.convert(new ItemConverterData<>(builder, state, (ItemPr) item, floorZ));
            state.incrementMeshes(1);
        }else if(item instanceof ItemGround){

            // The ground converter reports how many meshes it wrote and also receives the camera
            // height kept in the state.
            state.incrementMeshes(converterGround.convert(new ToCyclesGround.ItemConverterDataGround(builder, state, (ItemGround) item, floorZ, state.cameraZ)));

            // Only rooms reaching this ground branch get their walls converted, and a wall counts
            // as a mesh only when its converter returns true.
            if(item instanceof ItemRoom){

                final ItemWall[] listWalls = ((ItemRoom) item).getChildren();

                if(listWalls != null){
                    for(ItemWall itemWall : listWalls){
                        if(converterWall.convert(new ItemConverterData<>(builder, state, itemWall, floorZ))){
                            state.incrementMeshes(1);
                        }
                    }
                }
            }
        }else if(item instanceof ItemEarth){
            // The earth is always placed at height zero, whatever floor offset was passed in.
            converterEarth.convert(new ItemConverterData<>(builder, state, (ItemEarth) item, 0));
        }

        return 0;
    }

    /**
     * Loads and converts a model once per id; the result, including null after a failure, is
     * cached, so a failing model produces a single warning and every item using it is then skipped
     * by addMesh.
     */
    private ToCyclesModel.LoadedModelData getModel(ConvertState state, Map<String, ToCyclesModel.LoadedModelData> models, String id) throws Exception {

        if(!models.containsKey(id)){

            ToCyclesModel.LoadedModelData loaded = null;

            try{
                final Pair<ModelData, Throwable> result = loader.loadModelData(id, true);

                // Converted model files go to a model_<id> folder in the output directory, the
                // folder that addMesh's include paths point at.
                if(result.first != null){
                    loaded = converterModel.convert(new Pair<>(result.first, new File(state.directoryOutput, "model_" + id)));
                }

                // A reported loader error is rethrown so the catch below turns it into a warning;
                // data converted before the error is still cached and used.
                if(result.second != null){
                    throw result.second;
                }
            }catch(final Throwable error){
                // Failures never abort the render: any throwable becomes an IOException warning on
                // the task, and the model stays null.
                state.data.task.addWarning(new IOException(id + " failed, " + error.toString()));
            }

            models.put(id, loaded);
        }

        return models.get(id);
    }

    /**
     * Works in two passes over the model parts: first it declares every light and material shader,
     * then, inside the item's transform, it writes the lights and one state per part that includes
     * the part's mesh file with its shader. Returns the number of lights plus emissive shaders
     * written.
     */
    private int addMesh(XmlBuilder builder, ConvertState state, Map<String, ToCyclesModel.LoadedModelData> models, ItemNs item, float floorZ) throws Exception {

        final ItemMaterial[] itemMaterials = item.getMaterials();
        final String id = item.getUid();
        // A closed item uses a separate model with the suffix _0, for example model 12 closed
        // becomes 12_0, and that id is both the cache key and the folder name.
        final String modelId = item.getModelId() + (item.getClosed() ? "_0" : "");
        final ToCyclesModel.LoadedModelData model = getModel(state, models, modelId);

        if(model == null) return 0;

        int lights = 0;
        // Prefixing with the item uid keeps shader names unique when several items share the same
        // cached model parts.
        final String shaderPrefix = "item_" + id + "_shader_";

        // Rebuilds the shared material map for this model, replacing whatever the previous item
        // left in it.
        createMaterialMap(state, itemMaterials, model);

        {
            // These shared lists are scratch data for one item, so they are emptied before the
            // first pass fills them and the second pass reads them.
            state.shadersWithEmission.clear();
            state.partsWithLight.clear();

            for(ToCyclesModel.LoadedModelDataPart part: model.parts){

                final ToCyclesMaterial.MaterialData materialData = state.mapMaterials.get(part.materialId);
                // A part with embedded lights gets light shaders here, and its material shader is
                // marked as emitting as well.
                final boolean hasLights = part.lights != null && part.lights.length > 0;

                if(hasLights){

                    // Light colour priority: the item's draw colour, then the model material's
                    // diffuse colour, then white when neither exists or the material is unmapped.
                    Color color = Color.WHITE;

                    if(materialData != null){
                        if(materialData.itemMaterial != null && materialData.itemMaterial.colorDraw != null){
                            color = Colors.toGdxColor(materialData.itemMaterial.colorDraw, 1);
                        }else if(materialData.modelMaterial.diffuse != null){
                            color = materialData.modelMaterial.diffuse;
                        }
                    }

                    // Only the HSV value in colorTemp[2] is used; grey 0.5 becomes 127 per
                    // channel, value 127/255, about 0.498, so a light of energy 100 is written
                    // with about 49.8.
                    android.graphics.Color.RGBToHSV((int) (color.r * 255), (int) (color.g * 255), (int) (color.b * 255), state.colorTemp);

                    // A black light colour gives value zero, and then the part is left out of
                    // partsWithLight, so none of its lights are written or counted.
                    if(state.colorTemp[2]  != 0){
                        state.partsWithLight.add(part);

                        for(ModelMeshExtended.LightModelMesh light : part.lights){
                            new CyclesMaterialLight(
                                    light.energy * state.colorTemp[2],
                                    color
                            ).createShader(builder, getLightShaderId(shaderPrefix, light));
                        }
                    }
                }

                // Part hash code and material id make the shader name unique per part, and the
                // second pass rebuilds the same name to reference it.
                final String shaderId = getMaterialShaderId(shaderPrefix, part);

                // The shader element is opened before the material converter runs so the converter
                // writes its nodes inside it; parts with lights, and window parts whose material
                // id contains color_1, are asked to emit.
                final ToCyclesMaterial.MaterialData data = new ToCyclesMaterial.MaterialData(
                        builder
                            .begin("shader")
                                .set("name", shaderId),
                        materialData,
                        hasLights || (item instanceof ItemWindow && part.materialId != null && part.materialId.contains("color_1")),
                        item
                );

                // A true result means the material converter made the shader emissive, which the
                // second pass counts as one more light source.
                if(converterMaterial.convert(data)){
                    state.shadersWithEmission.add(shaderId);
                }

                builder.end("shader");
            }
        }

        {
            // One transform per item: begin opens the item's placement and the matrix computed
            // into state.matrix is used by createLight to move light positions into place.
            final ItemConverterData<ItemNs> dataTransform = new ItemConverterData<>(builder, state, item, floorZ);

            converterItemLayout.begin(dataTransform);
            ToCyclesItemLayout.createTransformMatrix(dataTransform, state.matrix);

            for(ToCyclesModel.LoadedModelDataPart part: model.parts){

                // Light states are written before the part's mesh state; each light counts as one
                // light source.
                if(state.partsWithLight.contains(part)){
                    for(ModelMeshExtended.LightModelMesh light : part.lights){
                        builder
                            .begin("state")
                                .set("shader", getLightShaderId(shaderPrefix, light));

                        createLight(builder, light, state, dataTransform);

                        builder.end("state");

                        lights++;
                    }
                }

                final String shaderId = getMaterialShaderId(shaderPrefix, part);

                // An emissive part shader counts as one light source regardless of how many lights
                // its part holds.
                if(state.shadersWithEmission.contains(shaderId)){
                    lights++;
                }

                // The include path is relative to project.xml and points at the part file inside
                // the model_<modelId> folder written by the model converter.
                builder
                    .begin("state")
                        .set("interpolation", "smooth")
                            .set("shader", shaderId)
                            .begin("include")
                                .set("src", "./model_" + modelId + "/" + part.file.getName())
                            .end("include")
                    .end("state");
            }

            // Closes the transform opened by begin; the whole item counts as one mesh toward the
            // 500 mesh warning.
            converterItemLayout.end(dataTransform);
            state.incrementMeshes(1);
        }

        return lights;
    }

    private String getMaterialShaderId(String prefix, ToCyclesModel.LoadedModelDataPart part){
        return prefix + part.hashCode() + "_" + part.materialId;
    }

    /**
     * Maps each model material id to MaterialData, using the item material whose position equals
     * the material's index when there is one; when several item materials share a position, the
     * first one in the array wins and null entries are skipped.
     */
    private void createMaterialMap(ConvertState state, ItemMaterial[] itemMaterials, ToCyclesModel.LoadedModelData model) {

        state.mapMaterials.clear();

        final ModelMaterial[] modelMaterials = Model3DInstance.getModelMaterials(model.materials);

        for(int i = 0; i < modelMaterials.length; i++){

            ItemMaterial itemMaterialFound = null;

            for(ItemMaterial materialItem: itemMaterials){
                if(materialItem != null && materialItem.position == i){
                    itemMaterialFound = materialItem;
                    break;
                }
            }

            // Materials delivered by the model loader are expected to be the extended type; any
            // other type fails this cast.
            final ModelMaterialExtended material = (ModelMaterialExtended) modelMaterials[i];
            final Texture texture;

            // Texture priority: the item material's texture, then the model material's first
            // texture found by file name, otherwise none, in which case all three paths below are
            // null.
            if(itemMaterialFound != null && itemMaterialFound.texture != null){
                texture = itemMaterialFound.texture;
            }else if(material.textures != null && material.textures.size > 0 && material.textures.get(0) != null){
                texture = textureManager.get(material.textures.get(0).fileName);
            }else{
                texture = null;
            }

            // Writes or reuses diffuse, normal and roughness images for the chosen texture now, so
            // the material converter only gets relative paths.
            state.mapMaterials.put(
                material.id,
                new ToCyclesMaterial.MaterialData(
                    null,
                    material,
                    itemMaterialFound,
                    state.getTexturePath(state, texture, "diffuse"),
                    state.getTexturePath(state, texture, "normal"),
                    state.getTexturePath(state, texture, "roughness"),
                    texture,
                    state.getMaterialInfo(texture),
                    null
                )
            );
        }
    }

    /**
     * Light shader names add _light_ and the light's hash code to the item prefix, so each light
     * of each item gets its own emission shader.
     */
    private String getLightShaderId(String prefix, ModelMeshExtended.LightModelMesh light){
        return prefix + "_light_" + light.hashCode();
    }

    /**
     * Writes one Cycles light element. The position is moved by state.matrix and the direction and
     * area axes by a separate light matrix, but only when a state, and for direction and axes also
     * converter data, is given; addSun passes null for both, so its vectors are written
     * untransformed.
     */
    private void createLight(XmlBuilder builder, ModelMeshExtended.LightModelMesh light, ConvertState state, ItemConverterData<ItemNs> itemConverterData){

        final String lightType;

        // light type codes of the model mesh data mapped to cycles light types
        switch(light.type){
            case 0:
                lightType = "point";
                break;
            case 1:
                lightType = "distant";
                break;
            case 3:
                lightType = "area";
                break;
            case 5:
                lightType = "spot";
                break;
            default:
                throw new RuntimeException("Unsupported light type");
        }

        // Copies are made because the vectors are transformed in place and the light data must
        // stay unchanged for the next item that uses the cached model.
        final Vector3 position = new Vector3(light.position.x, light.position.y, light.position.z);

        if(state != null){
            position.mul(state.matrix);
        }

        final Vector3 direction = new Vector3(light.direction.x, light.direction.y, light.direction.z);

        if(itemConverterData != null && state != null){
            // matrixTemp is reset to identity before the light matrix is built into it; the
            // normalisation keeps the written direction at unit length after scaling.
            ToCyclesItemLayout.createTransformMatrixForLight(itemConverterData, state.matrixTemp.idt());
            direction.mul(state.matrixTemp).nor();
        }

        builder
            .begin("light")
                .set("type", lightType)
                .set("co", position.x + " " + position.y + " " + position.z);

        // Point lights, type 0, get no direction.
        if(light.type != 0){
            builder.set("dir", direction.x + " " + direction.y + " " + direction.z);
        }

        // Area lights start with local axes X and Z, turned by the same light matrix as the
        // direction, with width and height from the light's size.
        if(light.type == 3){

            final Vector3 axisU = new Vector3(1, 0, 0);
            final Vector3 axisV = new Vector3(0, 0, 1);

            if(itemConverterData != null && state != null){
                axisU.mul(state.matrixTemp).nor();
                axisV.mul(state.matrixTemp).nor();
            }

            builder
                .set("size", 1.0f)
                .set("sizeu", light.size.x)
                .set("sizev", light.size.y)
                .set("axisu", axisU.x, axisU.y, axisU.z)
                .set("axisv", axisV.x, axisV.y, axisV.z);
        }else{
            // For point, distant and spot lights size.x is the light radius; spot lights reuse
            // size.x as the cone angle and size.y as the edge smoothness.
            builder.set("size", light.size.x);

            if(light.type == 5){
                builder
                    .set("spot_angle", light.size.x)
                    .set("spot_smooth", light.size.y);
            }
        }

        builder.set("use_mis", "true");

        builder.end("light");
    }

    /**
     * Multiplies the vector in place when a transform is given and returns the same instance.
     */
    private Vector3 transformLightVector(Vector3 vector, Matrix4 transform){
        if(transform != null) vector.mul(transform);
        return vector;
    }

    /**
     * Writes the image size in one camera element and then the placement and lens in a second
     * camera element inside a transform.
     */
    private void createCamera(XmlBuilder builder, ItemConverterProject data){

        RenderVariant variant = data.getRenderVariant();

        Vector3 position = ItemLayout.to3DScale(new Vector3(data.camera.getPosition()));
        // Only the direction from camera position to target matters here, taken from the unscaled
        // position and target and then normalised.
        Vector3 directionR3 = new Vector3(data.camera.getTarget()).sub(data.camera.getPosition()).nor();
        Vector2 directionR2 = new Vector2();
        Vector3 axis = new Vector3();
        // Pitch around X is minus the elevation angle atan(y / horizontal length) in degrees; a
        // camera looking straight up or down divides by zero length, and atan of the resulting
        // infinity gives minus or plus 90 degrees.
        Quaternion quaternion = new Quaternion(axis.set(1, 0, 0), (float) -Math.toDegrees(Math.atan(directionR3.y / directionR2.set(directionR3.x, directionR3.z).len())));
        // Yaw around Y is 180 minus the angle of the horizontal direction relative to (0, 1); a
        // camera looking along +Z gets pitch 0 and yaw 180.
        quaternion.mul(new Quaternion(axis.set(0, 1, 0), 180 - directionR2.set(directionR3.x, directionR3.z).angle(new Vector2(0, 1))));

        builder
            .begin("camera")
                .set("width", variant.width)
                .set("height", variant.height)
            .end("camera");

        // The scene Z axis is mirrored for Cycles by negating the position's z component.
        builder
            .begin("transform")
                .set("translate", position.x + " " + position.y + " " + (-position.z))
                .set("rotate", ToCyclesItemLayout.toRotationString(quaternion, true))
                .begin("camera")
                    .set("type", "perspective")
                    .set("nearclip", ItemLayout.to3DScale(data.camera.nearClip))
                    .set("fov", countFieldOfView(variant, 75))
                .end("camera")
            .end("transform");
    }

    /**
     * Treats the given angle as the field of view across the image width and returns the matching
     * angle across the height in radians; the 20 cancels out. For 1920 x 1080 and 75 degrees:
     * tan(37.5°) is 0.767, divided by 1.778 gives 0.432, and twice its arctangent is about 0.815
     * radians, roughly 46.7 degrees.
     */
    private static float countFieldOfView(RenderVariant variant, float cameraFieldOfView){
        double focalLength = 20 / Math.tan(Math.toRadians(cameraFieldOfView) / 2);
        double aspectRatio = (double) variant.width / variant.height;
        return (float) (Math.atan(20 / focalLength / aspectRatio) * 2);
    }

    /**
     * Adds a fixed white distant light with its own emission shader, independent of the project
     * contents; convert counts it as one light.
     */
    private void addSun(XmlBuilder builder, float emission) {

        new CyclesMaterialLight(emission, Color.WHITE).createShader(
                builder,
                "__SUN__"
        );

        // Used as the stored position, while the light direction is its negation (-50, -170, 105);
        // without a state, neither vector is transformed or normalised before being written.
        final Vector3 dir = new Vector3(50, 170, -105);

        builder.begin("state").set("shader", "__SUN__");
        createLight(
                builder,
                new ModelMeshExtended.LightModelMesh((byte) 1, dir, new Vector3(dir).scl(-1), new Vector2(0.02f, 0.02f), emission, 0, 0),
                null,
                null
        );
        builder.end("state");
    }

    /**
     * Mutable state for one conversion, shared by this class and every ItemConverterData handed to
     * sub-converters; the lists, matrices, colour buffer and material map are reused item after
     * item, so each user must reset them before filling them.
     */
    static class ConvertState{

        /**
         * HSV output buffer for android.graphics.Color.RGBToHSV, holding hue, saturation and
         * value.
         */
        private final float[] colorTemp = new float[]{0, 0, 0};
        private final List<String> shadersWithEmission = new ArrayList<>();
        private final List<ToCyclesModel.LoadedModelDataPart> partsWithLight = new ArrayList<>();
        private final Matrix4 matrix = new Matrix4();
        private final Map<String, ToCyclesMaterial.MaterialData> mapMaterials = new HashMap<>();
        /**
         * Counts meshes written so far; once it passes 500, every further increment adds another
         * warning to the task.
         */
        private int meshes = 0;
        private int loaded = 0;
        private int total = 0;
        /**
         * Scratch matrix for light directions and area axes, kept apart from matrix so light
         * directions do not take the item matrix used for positions.
         */
        private final Matrix4 matrixTemp = new Matrix4();
        private final ItemConverterProject data;
        private final File directoryOutput;
        private final File fileProject;
        private final File directoryTextures;
        private final ItemProject item;
        /**
         * Camera height in scene units, taken from the camera position's y and passed to the
         * ground converter.
         */
        private final float cameraZ;
        private final TextureManager textureManager;

        private ConvertState(ItemConverterProject data, TextureManager textureManager) throws IOException {

            this.data = data;
            this.directoryOutput = data.getDirectory();
            this.fileProject = new File(directoryOutput, "project.xml");

            // A directory that already exists is reused; otherwise creation must succeed or the
            // conversion fails.
            if(!this.directoryOutput.isDirectory() && !this.directoryOutput.mkdirs()){
                throw new IOException("Cannot create directory: " + this.directoryOutput.getAbsolutePath());
            }

            this.directoryTextures = new File(this.directoryOutput, "textures");

            if(!this.directoryTextures.isDirectory() && !this.directoryTextures.mkdirs()){
                throw new IOException("Cannot create directory: " + this.directoryTextures.getAbsolutePath());
            }

            this.item = data.getItemProject();
            this.cameraZ = ItemLayout.to3DScale(data.camera.getPosition().y);
            this.textureManager = textureManager;
        }

        /**
         * This phase fills the first fifth of the task's progress bar: 3 of 12 steps reports 0.2 ×
         * 3 / 12 = 0.05.
         */
        private void setProgress(int complete, int total){
            data.task.setProgress(new RenderProgress(R.string.render_state_preparing_project, 0.2f * ((complete) / (float) total)));
        }

        private void setTotal(int total) {
            this.total = total;
        }

        private void incrementLoaded() {
            loaded += 1;
            setProgress(loaded, total);
        }

        MaterialInfo getMaterialInfo(Texture texture){
            return textureManager.getMaterialInfo(texture);
        }

        /**
         * Entry point for sub-converters, which resolve texture files through the state carried by
         * their converter data.
         */
        String getTexturePath(Texture texture, String field, ItemConverterData data){

            return getTexturePath(data.state, texture, field);
        }

        /**
         * Returns a path relative to project.xml, or null when there is no texture or saving
         * fails. A texture named wood/oak with field normal is written as
         * textures/wood_oak.normal.png and returned as ./textures/wood_oak.normal.png; an existing
         * file is reused without saving again.
         */
        private String getTexturePath(ConvertState state, Texture texture, String field){

            String path = null;

            if(texture != null){

                final File file = new File(state.directoryTextures, texture.name.replace("/", "_") + "." + field +".png");

                if(!file.isFile()){

                    Boolean success = textureManager.saveToFile(texture, field, file);

                    // A null result from saveToFile gives no path and no warning, while false
                    // gives no path and a missing images warning.
                    if(success == null || !success){

                        if(success != null){
                            data.task.addWarning(new ErrorMessageException(R.string.warning_render_missing_images));
                        }

                        return path;
                    }
                }

                path = "./" + state.directoryTextures.getName() + "/" + file.getName();
            }

            return path;
        }

        private void incrementMeshes(int delta) {

            meshes += delta;

            if(meshes > 500){
                data.task.addWarning(new ErrorMessageException(R.string.warning_render_too_many_objects));
            }
        }
    }

    /**
     * Input to convert: output directory, render task and project; the render variant and camera
     * are read from the task once, when this object is created.
     */
    public static class ItemConverterProject{
        private final RenderTask task;
        private final ItemProject item;
        private final File directory;
        private final RenderVariant renderVariant;
        private final RenderCamera camera;

        public ItemConverterProject(File directory, RenderTask task, ItemProject item){
            this.task = task;
            this.item = item;
            this.directory = directory;
            this.renderVariant = task.variant;
            this.camera = task.camera;
        }

        private RenderVariant getRenderVariant() {
            return renderVariant;
        }

        private ItemProject getItemProject() {
            return item;
        }

        private File getDirectory() {
            return directory;
        }
    }

    /**
     * Bundle handed to each sub-converter: the shared builder and state, the item to convert, its
     * floor height offset and an optional shader name; the project is copied from the state.
     */
    public static class ItemConverterData<T>{

        final XmlBuilder builder;
        final T item;
        final ConvertState state;
        final String shaderName;
        final float zOffset;
        final ItemProject itemProject;

        public ItemConverterData(XmlBuilder builder, ConvertState state, T item, float zOffset){
            this(builder, state, item, zOffset, null);
        }

        /**
         * The state must not be null, because the project is read from it here.
         */
        public ItemConverterData(XmlBuilder builder, ConvertState state, T item, float zOffset, String shaderName){
            this.builder = builder;
            this.item = item;
            this.state = state;
            this.shaderName = shaderName;
            this.zOffset = zOffset;
            this.itemProject = state.item;
        }
    }

}
