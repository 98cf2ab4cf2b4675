// Stand-in for AMap's web service, the SDK's HTTP proxy: answers each request from the POIs below.
package amap;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.net.*;
import java.util.*;

public class AmapWebService {
    // id, name, type, address, province, city, district, adcode, location (lng,lat)
    static final String[][] POIS = {
            {"B0001", "天安门", "景点", "东长安街", "北京市", "北京市", "东城区", "110101", "116.397455,39.909187"},
            {"B0002", "北京西站", "火车站", "莲花池东路118号", "北京市", "北京市", "丰台区", "110106", "116.321337,39.894914"},
            {"B0004", "上海火车站", "火车站", "秣陵路303号", "上海市", "上海市", "静安区", "310106", "121.455708,31.249574"}};

    public static int start() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Map<String, String> p = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), "UTF-8").split("&")) {
                String[] kv = pair.split("=", 2);
                p.put(kv[0], kv.length < 2 ? "" : URLDecoder.decode(kv[1], "UTF-8"));
            }
            String path = exchange.getRequestURI().getPath();
            // Any non-empty key is accepted here, while AMap's service also rejects keys it does
            // not recognise.
            byte[] out = new Gson().toJson(p.getOrDefault("key", "").isEmpty()
                    ? Map.of("status", "0", "info", "INVALID_USER_KEY", "infocode", "10001") : answer(path, p)).getBytes("UTF-8");
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        return server.getAddress().getPort();
    }

    static Object answer(String path, Map<String, String> p) {
        String city = p.getOrDefault("city", ""), words = p.getOrDefault("keywords", p.getOrDefault("address", ""));
        boolean geo = path.equals("/v3/geocode/geo");
        List<Object> found = new ArrayList<>();
        for (String[] poi : POIS) {
            boolean inCity = city.isEmpty() || poi[5].startsWith(city) || city.equals(poi[7]);
            if (path.equals("/v3/place/detail") ? poi[0].equals(p.get("id"))
                    : geo ? inCity && (words.contains(poi[3]) || words.contains(poi[1]))
                    : (poi[1].contains(words) || poi[2].contains(words)) && (inCity || !"true".equals(p.get("citylimit")))) {
                found.add(geo ? Map.of("formatted_address", poi[4] + poi[6] + poi[3], "province", poi[4], "city", poi[5],
                        "district", poi[6], "adcode", poi[7], "location", poi[8], "level", "兴趣点") : poi(poi));
            }
        }
        switch (path) {
            case "/v3/place/text":
                int size = Integer.parseInt(p.get("offset")), from = (Integer.parseInt(p.get("page")) - 1) * size;
                return ok("pois", found.subList(Math.min(from, found.size()), Math.min(from + size, found.size())), found.size());
            case "/v3/geocode/regeo":
                String at = p.get("location");
                // The address always comes from the nearest of these three POIs however far away
                // the point is, unlike AMap's service, which answers from its full address data.
                String[] n = Collections.min(List.of(POIS), Comparator.comparingDouble(poi -> distance(at, poi[8])));
                List<Object> pois = new ArrayList<>();
                for (String[] poi : POIS) {
                    if ("all".equals(p.get("extensions")) && distance(at, poi[8]) <= Double.parseDouble(p.get("radius"))) {
                        pois.add(poi(poi));
                    }
                }
                return ok("regeocode", Map.of("formatted_address", n[4] + n[6] + n[3], "pois", pois, "addressComponent",
                        Map.of("province", n[4], "city", n[5], "district", n[6], "adcode", n[7])), 1);
            case "/v3/direction/driving":
                return ok("route", route(p), 1);
            case "/v4/direction/truck":
                return p.get("size").matches("[1-4]") ? Map.of("errcode", 0, "errmsg", "OK", "data", Map.of("route", route(p)))
                        : Map.of("errcode", 20000, "errmsg", "INVALID_PARAMS");
            default: // detail, tips, geo; the SDK's other requests get a plain success
                return ok(path.endsWith("tips") ? "tips" : geo ? "geocodes" : "pois", found, found.size());
        }
    }

    static Object ok(String key, Object value, int count) {
        return Map.of("status", "1", "info", "OK", "infocode", "10000", "count", "" + count, key, value);
    }

    static Object poi(String[] poi) {
        return Map.of("id", poi[0], "name", poi[1], "address", poi[3], "pname", poi[4], "cityname", poi[5],
                "adname", poi[6], "district", poi[4] + poi[6], "adcode", poi[7], "location", poi[8]);
    }

    // origin, waypoints, destination: a straight step a leg at 10 m/s
    static Object route(Map<String, String> p) {
        String[] points = (p.get("origin") + (p.containsKey("waypoints") ? ";" + p.get("waypoints") : "") + ";"
                + p.get("destination")).split(";");
        List<Object> steps = new ArrayList<>();
        long total = 0;
        for (int i = 1; i < points.length; i++) {
            long metres = Math.round(distance(points[i - 1], points[i]));
            total += metres;
            steps.add(Map.of("instruction", "行驶" + metres + "米", "road", "第" + i + "段", "distance", metres,
                    "duration", metres / 10, "polyline", points[i - 1] + ";" + points[i]));
        }
        return Map.of("paths", List.of(Map.of("distance", total, "duration", total / 10, "steps", steps)));
    }

    // great-circle metres between two "lng,lat"
    static double distance(String a, String b) {
        double[] x = Arrays.stream(a.split(",")).mapToDouble(Double::parseDouble).map(Math::toRadians).toArray();
        double[] y = Arrays.stream(b.split(",")).mapToDouble(Double::parseDouble).map(Math::toRadians).toArray();
        double h = Math.pow(Math.sin((y[1] - x[1]) / 2), 2)
                + Math.cos(x[1]) * Math.cos(y[1]) * Math.pow(Math.sin((y[0] - x[0]) / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }
}
