package stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import com.google.gson.Gson;

/**
 * Stand-in for the unreachable web API's food catalogue: food groups, cuisines, their foods and
 * dishes ranked by popularity, calories or fullness a page at a time, search, details and pictures,
 * all computed from the data file stubs/food_catalogue.json.
 */
public class CatalogueApi {

	static final String GROUPS = "http://www.foodapp.example/api/foods/groups/";
	static final String CUISINES = "http://www.foodservice.example/api/foods/cuisines/groups/";
	static final String FOODS = "http://www.fitness-api.example/api/foods/";
	static final String DISHES = "http://www.fitness-api.example/api/foods/cuisines/";

	/** A measuring unit: its name and how many grams one of it weighs. */
	static class Unit {
		int id;
		String name;
		int grams;
	}

	/** A food group, cuisine, food or dish; calories are kcal per 100 g. */
	static class Item {
		int id, group, cuisine, calories, fullness, popularity;
		String name, picture, nutrition, function, description, practice;
		List<Integer> units;
	}

	static class Data {
		int version, page_size;
		List<Unit> units;
		List<Item> groups, cuisines, foods, dishes;
	}

	private final Data data;
	private final StubServer server;

	private CatalogueApi(StubServer server, Data data) {
		this.server = server;
		this.data = data;
	}

	static void register(StubServer s) {
		CatalogueApi api;
		try (Reader in = new InputStreamReader(Files.newInputStream(Paths.get("stubs", "food_catalogue.json")),
				StandardCharsets.UTF_8)) {
			api = new CatalogueApi(s, new Gson().fromJson(in, Data.class));
		} catch (IOException e) {
			throw new IllegalStateException("stubs/food_catalogue.json cannot be read", e);
		}
		s.route("/api/foods/groups", signedIn(r -> StubServer.ok(api.groups())));
		s.route("/api/foods/cuisines/groups", signedIn(r -> StubServer.ok(api.cuisines())));
		for (Item group : api.data.groups) {
			s.route("/api/foods/groups/" + group.id, signedIn(r -> api.page(r, api.of(api.data.foods, group.id, 0))));
		}
		for (Item cuisine : api.data.cuisines) {
			s.route("/api/foods/cuisines/groups/" + cuisine.id,
					signedIn(r -> api.page(r, api.of(api.data.dishes, 0, cuisine.id))));
		}
		for (Item food : api.data.foods) {
			s.route("/api/foods/" + food.id, signedIn(r -> StubServer.ok(api.detail(food, false))));
		}
		for (Item dish : api.data.dishes) {
			s.route("/api/foods/cuisines/" + dish.id, signedIn(r -> StubServer.ok(api.detail(dish, true))));
		}
		s.route("/api/foods/search", signedIn(api::search));
		s.route("/api/foods/picture", api::picture);
	}

	private static StubServer.Route signedIn(StubServer.Route route) {
		return r -> r.user == null ? StubServer.error("Please sign in") : route.handle(r);
	}

	private List<Object> groups() {
		List<Object> list = new ArrayList<Object>();
		for (Item g : data.groups) {
			list.add(StubServer.map("id", g.id, "name", g.name, "avatar", avatar("group", g.id), "url",
					GROUPS + g.id, "version", data.version + "", "totals", of(data.foods, g.id, 0).size()));
		}
		return list;
	}

	private List<Object> cuisines() {
		List<Object> list = new ArrayList<Object>();
		for (Item c : data.cuisines) {
			list.add(StubServer.map("id", c.id, "name", c.name, "url", CUISINES + c.id, "version",
					data.version + "", "totals", of(data.dishes, 0, c.id).size()));
		}
		return list;
	}

	/** The foods of a group or the dishes of a cuisine (0 matches any). */
	private List<Item> of(List<Item> items, int group, int cuisine) {
		List<Item> list = new ArrayList<Item>();
		for (Item item : items) {
			if ((group == 0 || item.group == group) && (cuisine == 0 || item.cuisine == cuisine)) {
				list.add(item);
			}
		}
		return list;
	}

	/** One page of a list ranked by "order_by": popular_ranking and fullness high first, calories low first. */
	private Object page(StubServer.Request r, List<Item> items) {
		Comparator<Item> order;
		switch (r.get("order_by")) {
		case "popular_ranking":
			order = Comparator.comparingInt((Item i) -> -i.popularity);
			break;
		case "calories":
			order = Comparator.comparingInt((Item i) -> i.calories);
			break;
		case "fullness":
			order = Comparator.comparingInt((Item i) -> -i.fullness);
			break;
		default:
			return StubServer.error("Unknown order_by: " + r.get("order_by"));
		}
		items.sort(order.thenComparingInt(i -> i.id));
		return paged(r, items);
	}

	private Object search(StubServer.Request r) {
		String q = r.get("q").trim().toLowerCase();
		if (q.isEmpty()) {
			return StubServer.error("Empty query");
		}
		List<Item> hits = new ArrayList<Item>();
		for (Item item : data.foods) {
			if (item.name.toLowerCase().contains(q)) {
				hits.add(item);
			}
		}
		for (Item item : data.dishes) {
			if (item.name.toLowerCase().contains(q)) {
				hits.add(item);
			}
		}
		hits.sort(Comparator.comparingInt((Item i) -> -i.popularity));
		return paged(r, hits);
	}

	/** Pages count from 1 ("page" below 1 or missing gives the first); next_page only while more are left. */
	private Object paged(StubServer.Request r, List<Item> items) {
		int page;
		try {
			page = Math.max(1, Integer.parseInt(r.get("page")));
		} catch (NumberFormatException e) {
			page = 1;
		}
		int from = Math.min((page - 1) * data.page_size, items.size());
		int to = Math.min(from + data.page_size, items.size());
		List<Object> list = new ArrayList<Object>();
		for (Item item : items.subList(from, to)) {
			boolean dish = item.cuisine != 0;
			list.add(StubServer.map("id", item.id, "name", item.name, "avatar", avatar(dish ? "dish" : "food", item.id),
					"url", (dish ? DISHES : FOODS) + item.id, "calories", calories(item)));
		}
		Map<String, Object> answer = StubServer.map("has_more", to < items.size(), "items", list);
		if (to < items.size()) {
			answer.put("next_page", page + 1);
		}
		return StubServer.ok(answer);
	}

	private Map<String, Object> detail(Item item, boolean dish) {
		List<Object> units = new ArrayList<Object>();
		for (Unit unit : data.units) {
			if (item.units.contains(unit.id)) {
				units.add(StubServer.map("id", unit.id, "name", unit.name, "quantities_per_unit", unit.grams));
			}
		}
		Map<String, Object> detail = StubServer.map("id", item.id, "name", item.name, "avatar",
				avatar(dish ? "dish" : "food", item.id), "calories", calories(item), "fullness", item.fullness,
				"nutrition", item.nutrition, "units", units);
		if (dish) {
			detail.put("practice", item.practice);
		} else {
			detail.put("function", item.function);
			detail.put("description", item.description);
		}
		return detail;
	}

	/** Calories per 100 g as the diary reads them: the number, then "大卡". */
	private static String calories(Item item) {
		return item.calories + "大卡";
	}

	/** Pictures are served by this server itself, so image loaders that bypass HttpService reach it too. */
	private String avatar(String kind, int id) {
		return server.url() + "/api/foods/picture?kind=" + kind + "&id=" + id;
	}

	/** A small PNG filled with the item's colour. */
	private Object picture(StubServer.Request r) throws IOException {
		List<Item> items = "group".equals(r.get("kind")) ? data.groups
				: "dish".equals(r.get("kind")) ? data.dishes : data.foods;
		for (Item item : items) {
			if (r.get("id").equals(item.id + "")) {
				return png(Integer.parseInt(item.picture, 16), 16);
			}
		}
		return StubServer.error("No such picture");
	}

	static byte[] png(int rgb, int size) throws IOException {
		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		try (DeflaterOutputStream out = new DeflaterOutputStream(pixels)) {
			for (int y = 0; y < size; y++) {
				out.write(0);
				for (int x = 0; x < size; x++) {
					out.write(new byte[] { (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb });
				}
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(png, "IHDR", new byte[] { 0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0 });
		chunk(png, "IDAT", pixels.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream png, String type, byte[] body) throws IOException {
		byte[] head = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(head);
		crc.update(body);
		png.write(int4(body.length));
		png.write(head);
		png.write(body);
		png.write(int4((int) crc.getValue()));
	}

	private static byte[] int4(int v) {
		return new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v };
	}
}
