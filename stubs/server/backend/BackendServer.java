package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import app.common.AesCipher;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * Stand-in for the ordering backend, which cannot be had here. It serves the app's endpoints over
 * HTTP on 127.0.0.1 (a free port) with the JDK's HttpServer, from data.json beside it, and keeps
 * its state in memory. Every answer is {code, msg, data} as app.net.ApiObserver and api.BaseBean
 * read it: code "0" on success, a business error otherwise, and "-2" when the token is not one
 * that this server handed out at login.
 */
public class BackendServer {
    private final Gson gson = new Gson();
    private final JsonObject data;
    private final HttpServer http;
    private final Map<String, Function<Map<String, String>, Object>> openEndpoints = new HashMap<>();
    private final Map<String, Function<Map<String, String>, Object>> endpoints = new HashMap<>();
    /** The two services outside the backend that the app calls, each answering in its own form. */
    private final Map<String, Function<Map<String, String>, JsonObject>> outsideServices = new HashMap<>();
    /** token -> username of every login this server accepted. */
    public final Map<String, String> sessions = new LinkedHashMap<>();
    /** username -> the item numbers it collected. */
    public final Map<String, Set<String>> favourites = new HashMap<>();
    /** username -> its cart lines by source and item. */
    public final Map<String, Map<String, JsonObject>> carts = new HashMap<>();
    /** phone -> the verification code last texted to it. */
    public final Map<String, String> sentCodes = new HashMap<>();
    private final Random random = new Random();
    /** Every evaluation the app saved, with the parameters it sent. */
    public final List<Map<String, String>> evaluations = new CopyOnWriteArrayList<>();
    /** Every store registration received, with the parameters it sent. */
    public final List<Map<String, String>> registrations = new CopyOnWriteArrayList<>();
    /** path -> the picture uploaded there, served back at that path. */
    public final Map<String, byte[]> uploads = new HashMap<>();
    /** username -> its invoice heads (id, taxpayer, taxNumber). */
    public final Map<String, List<JsonObject>> invoiceHeads = new HashMap<>();
    /** Every order the app saved: its number, lines, amount, pay way and whether it is paid. */
    public final List<JsonObject> orders = new CopyOnWriteArrayList<>();
    /** The return sheets that branches handed in, newest last. */
    public final List<JsonObject> returns = new CopyOnWriteArrayList<>();
    /** The self-purchased goods that branches recorded and handed in. */
    public final List<JsonObject> scanRecords = new CopyOnWriteArrayList<>();
    /** What branches took on their exchange vouchers: the voucher with the quantity (couponsQnty), order (sheetNo) and day (useDate). */
    public final List<JsonObject> voucherLogs = new CopyOnWriteArrayList<>();
    /** The endpoint name of every request, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public BackendServer() throws IOException {
        try (InputStream in = BackendServer.class.getResourceAsStream("data.json")) {
            data = gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
        }
        for (var order : data.getAsJsonArray("orders")) orders.add(totals(order.getAsJsonObject(), order.getAsJsonObject().get("sheetAmt").getAsDouble()));
        for (var sheet : data.getAsJsonArray("returns")) returns.add(sheet.getAsJsonObject());
        openEndpoints.put("supplyLoginPwd.do", this::login);
        openEndpoints.put("getUserAgreementInfo.do", p -> {
            JsonObject agreement = new JsonObject();
            agreement.addProperty("agreementValue", text("agreements", p.get("agreementType")));
            return agreement;
        });
        openEndpoints.put("sendVerifyCode.do", this::sendVerifyCode);
        openEndpoints.put("modifyPassword.do", p -> {
            checkCode(p.get("username"), p.get("captcha"));
            account(p.get("username")).addProperty("password", p.get("password"));
            return null;
        });
        // The release's download is a file this server serves (shanghuDownload, a path in its data).
        openEndpoints.put("getVersion.do", p -> {
            JsonObject version = data.getAsJsonObject("version").deepCopy();
            version.addProperty("shanghuDownload", "http://" + address() + data.getAsJsonObject("version").get("shanghuDownload").getAsString());
            return version;
        });
        openEndpoints.put("uploadPic.do", p -> {
            if (!uploads.containsKey(p.get("picFile"))) throw new BusinessError("没有收到图片");
            return p.get("picFile");
        });
        // The barcode service: a signed item.product.get; a product found comes back as a non-zero
        // code with its title and price, as the app reads it.
        outsideServices.put("rest", p -> {
            String signed = "appid=" + p.get("appid") + "&method=" + p.get("method") + "&nonce_str=" + p.get("nonce_str")
                    + "&product_id=" + p.get("product_id") + "&sign_type=MD5&version=" + p.get("version") + "&key=YOUR_API_KEY";
            JsonObject answer = new JsonObject();
            if (!AesCipher.md5(signed).toUpperCase().equals(p.get("sign"))) {
                answer.addProperty("code", "40001");
                answer.addProperty("msg", "sign error");
                return answer;
            }
            answer.addProperty("code", "40004");
            answer.addProperty("msg", "not found");
            for (var element : data.getAsJsonArray("barcodeProducts")) {
                JsonObject product = element.getAsJsonObject();
                if (product.get("barcode").getAsString().equals(p.get("product_id"))) {
                    answer.addProperty("code", "10000");
                    answer.addProperty("msg", "success");
                    answer.add("title", product.get("title"));
                    answer.add("price", product.get("price"));
                }
            }
            return answer;
        });
        // The supplier storage service: the platform's order records of a product code.
        outsideServices.put("getPlatformStorageDetailList", p -> {
            String code = gson.fromJson(p.get("data"), JsonObject.class).get("productCode").getAsString();
            JsonArray records = new JsonArray();
            for (var element : data.getAsJsonArray("storageRecords")) {
                if (element.getAsJsonObject().get("productCode").getAsString().equals(code)) records.add(element);
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("code", "0");
            answer.addProperty("msg", "");
            answer.add("result", records);
            return answer;
        });
        openEndpoints.put("getAppIdInfo.do", p -> data.get("wechat"));
        // The phone comes from WeChat's mini program; "-4" tells the app that it has no account yet.
        openEndpoints.put("supplyLogin.do", p -> {
            if (!registered(p.get("username"))) throw new BusinessError("-4", "该手机号未注册");
            return session(account(p.get("username")));
        });
        openEndpoints.put("wxPhoneBySign.do", p -> {
            if (registered(p.get("phone"))) throw new BusinessError("该手机号已注册");
            JsonObject first = data.getAsJsonArray("accounts").get(0).getAsJsonObject();
            JsonObject account = new JsonObject();
            account.addProperty("username", p.get("phone"));
            account.addProperty("password", "");
            account.addProperty("branchNo", "BR" + (100 + data.getAsJsonArray("accounts").size()));
            account.addProperty("branchName", "1".equals(p.get("canalType")) ? p.get("branchName") : p.get("phone"));
            account.addProperty("branchMan", p.get("bossName"));
            account.addProperty("receivePhone", p.get("phone"));
            account.addProperty("areaNo", p.get("branchClsno"));
            account.addProperty("address", p.get("address"));
            account.addProperty("location", p.get("location"));
            account.addProperty("canalType", p.get("canalType"));
            for (String key : List.of("dbBranchNo", "dbBranchName", "customerTel", "openSmg", "transportFee")) account.add(key, first.get(key));
            data.getAsJsonArray("accounts").add(account);
            return null;
        });
        openEndpoints.put("getSetting.do", p -> text("settings", p.get("settingKey")));
        openEndpoints.put("getDcBranchTel.do", p -> text("settings", "dcBranchTel"));
        openEndpoints.put("searchBranchArea.do", p -> data.get("branchAreas"));
        openEndpoints.put("supplyRegister.do", p -> {
            if (registered(p.get("phone"))) throw new BusinessError("该手机号已注册");
            if (p.containsKey("licensePic") && !uploads.containsKey(p.get("licensePic"))) throw new BusinessError("请上传营业执照");
            registrations.add(new HashMap<>(p));
            return null;
        });
        endpoints.put("updateUserAddressByTel.do", p -> {
            JsonObject account = user(p);
            account.addProperty("branchMan", p.get("bossName"));
            account.addProperty("receivePhone", p.get("receivePhone"));
            account.addProperty("address", p.get("address"));
            account.addProperty("location", p.get("location"));
            return null;
        });
        endpoints.put("getCommonSetting.do", p -> data.get("commonSetting"));
        endpoints.put("getWatermarkSetting.do", p -> data.get("watermark"));
        endpoints.put("searchItemByPromotionNo.do", this::promotionGoods);
        endpoints.put("getToEvaluateInformation.do", p -> {
            JsonObject page = new JsonObject();
            page.add("evaluationTemplate", data.get("evaluationTemplate"));
            page.add("distribution", courier(p.get("routeSendMan")));
            return page;
        });
        endpoints.put("saveEvaluation.do", this::saveEvaluation);
        endpoints.put("findIndexNotice.do", this::notices);
        endpoints.put("findNotice.do", this::notices);
        // Marks notices (noticeNo, comma-separated) read (3) or cleared (2).
        endpoints.put("updateNoticeState.do", p -> {
            for (String noticeNo : p.get("noticeNo").split(",")) {
                find("notices", "noticeNo", noticeNo, "没有此公告").addProperty("state", p.get("state"));
            }
            return null;
        });
        endpoints.put("getPopup.do", p -> data.get("popups"));
        endpoints.put("getItemNameAll.do", p -> {
            JsonArray names = new JsonArray();
            for (var goods : data.getAsJsonArray("goods")) names.add(goods.getAsJsonObject().get("itemName"));
            return names;
        });
        endpoints.put("getAccBranchInfoAmt.do", this::user);
        endpoints.put("getShoppingCartInfo.do", this::cart);
        endpoints.put("getSettlementPageInfo.do", p -> {
            // items carries the lines whose price the app worked out; the other goods that itemNos
            // names are ordered as the cart holds them.
            List<JsonObject> lines = lines(p.get("items"));
            Collection<JsonObject> cart = carts.getOrDefault(sessions.get(p.get("token")), Map.of()).values();
            for (String itemNo : p.getOrDefault("itemNos", "").split(","))
                for (JsonObject line : cart)
                    if (line.get("itemNo").getAsString().equals(itemNo) && lines.stream().noneMatch(l -> l.get("itemNo").getAsString().equals(itemNo))) lines.add(line);
            JsonObject page = new JsonObject();
            page.addProperty("sheetAmt", amount(lines));
            page.add("items", groups(user(p), lines));
            return page;
        });
        endpoints.put("getOrderMeetingCoupons.do", p -> {
            JsonObject answer = new JsonObject();
            answer.add("coupons", vouchers(p));
            // What the branch took on its vouchers, order by order.
            JsonArray logs = new JsonArray();
            for (JsonObject log : voucherLogs) if (log.get("branchNo").equals(user(p).get("branchNo"))) logs.add(log);
            answer.add("logs", logs);
            return answer;
        });
        // The branch's coupons that the lines (data: itemNo, qty, price) reach: the goods a coupon
        // covers (all, or those of its goods, class or brand list) must come to its limit.
        endpoints.put("searchSupplyCoupons.do", p -> {
            JsonArray usable = new JsonArray();
            for (var element : coupons(p, "2")) {
                JsonObject coupon = element.getAsJsonObject().deepCopy();
                if (covered(coupon, lines(p.get("data"))) < coupon.get("limitAmt").getAsDouble()) continue;
                coupon.addProperty("status", "2");
                coupon.add("filterData", couponFilters(coupon));
                usable.add(coupon);
            }
            return usable;
        });
        endpoints.put("getSettlementPromotion.do", p -> settlementPromotions(lines(p.get("data"))));
        // The lines come grouped by the promotion chosen for them: each promotion is checked on its own lines.
        endpoints.put("getSettlementPromotionNew.do", p -> {
            JsonArray reached = new JsonArray();
            for (var chosen : gson.fromJson(p.get("data"), JsonObject.class).entrySet()) {
                for (var promotion : settlementPromotions(lines(chosen.getValue().toString()))) {
                    if (promotion.getAsJsonObject().get("promotionSheetNo").getAsString().equals(chosen.getKey())) reached.add(promotion);
                }
            }
            return reached;
        });
        endpoints.put("getSupplierSettlementPromotion.do", p -> new JsonArray());
        endpoints.put("saveOrder.do", this::saveOrder);
        endpoints.put("getOrderList.do", p -> orders(p, p.getOrDefault("supplyFlag", "0")));
        // Cancelling: only a submitted order; what was paid from the balance goes back to it.
        endpoints.put("cancelOrder.do", p -> {
            JsonObject order = order(p.get("sheetNo"));
            if (!"1".equals(order.get("supplyFlag").getAsString())) throw new BusinessError("订单已处理，不能取消");
            if ("2".equals(order.get("payWay").getAsString()) && order.get("paid").getAsBoolean()) {
                addToBalance(user(p), order.get("sheetAmt").getAsDouble(), order.get("sheetNo").getAsString(), "订单取消退款");
            }
            progress(order, "4", "订单已取消");
            return null;
        });
        // Confirming receipt: only an order in delivery, which is then done.
        endpoints.put("submitReceiveOrder.do", p -> {
            JsonObject order = order(p.get("sheetNo"));
            if (!"3".equals(order.get("supplyFlag").getAsString())) throw new BusinessError("订单不在配送中");
            progress(order, "5", "已签收，订单完成");
            return null;
        });
        // An order's progress, oldest first.
        // The Mine tab's figures: the branch's salesman, its coupons and vouchers to use, its orders
        // per list, its unread notices, the order meetings open to it, and the amounts of its orders
        // in delivery (doAmt) and done (diAmt) and of its returns (drAmt) created in a date range.
        endpoints.put("findSalesManInfo.do", p -> user(p).get("salesman"));
        endpoints.put("getUnusedCouponsSum.do", p -> {
            JsonObject sums = new JsonObject();
            sums.addProperty("couponsCount", coupons(p, "2").size());
            int usable = 0;
            for (var voucher : vouchers(p)) usable += voucher.getAsJsonObject().get("validEndDate").getAsString().compareTo(now()) >= 0 ? 1 : 0;
            sums.addProperty("vouchersCount", usable);
            return sums;
        });
        endpoints.put("searchCouponList.do", p -> coupons(p, p.get("status")));
        endpoints.put("searchOrderCount.do", p -> {
            JsonObject counts = new JsonObject();
            List<String> names = List.of("unpay", "unreceive", "finished", "canceled");
            for (int list = 1; list <= 4; list++) counts.addProperty(names.get(list - 1), orders(p, String.valueOf(list)).size());
            return counts;
        });
        endpoints.put("getCount.do", p -> {
            int unread = 0;
            for (var notice : (JsonArray) notices(p)) unread += "1".equals(notice.getAsJsonObject().get("state").getAsString()) ? 1 : 0;
            return unread;
        });
        // The order meetings of the branch's distribution centre (dcBranchNo).
        endpoints.put("getBranchOrderActivity.do", p -> {
            JsonArray activities = new JsonArray();
            for (var activity : data.getAsJsonArray("orderActivities")) {
                if (activity.getAsJsonObject().get("dcBranchNo").getAsString().equals(p.get("dcBranchNo"))) activities.add(activity);
            }
            return activities;
        });
        endpoints.put("sheetAmtSearch.do", p -> {
            JsonObject sums = new JsonObject();
            sums.addProperty("doAmt", 0.0);
            sums.addProperty("diAmt", 0.0);
            sums.addProperty("drAmt", 0.0);
            sums.addProperty("memo5", "");
            for (var element : orders(p, "0")) {
                JsonObject order = element.getAsJsonObject();
                String sum = Map.of("3", "doAmt", "5", "diAmt").get(order.get("supplyFlag").getAsString());
                if (sum == null || !createdIn(order, p)) continue;
                sums.addProperty(sum, sums.get(sum).getAsDouble() + order.get("sheetAmt").getAsDouble());
            }
            for (var element : branchReturns(p)) {
                JsonObject master = element.getAsJsonObject().getAsJsonObject("master");
                if (createdIn(master, p)) sums.addProperty("drAmt", sums.get("drAmt").getAsDouble() + master.get("sheetAmt").getAsDouble());
            }
            return sums;
        });
        // The branch's balance flows and its credit (frozen) flows, newest first.
        endpoints.put("getCzFlow.do", p -> flows(p, "flows"));
        endpoints.put("getAccountFlow.do", p -> flows(p, "flows"));
        endpoints.put("getAccountFrozenFlow.do", p -> flows(p, "frozenFlows"));
        // Statements: one per order that was delivered, paid or not, in a date range (startDate,
        // endDate) and of a pay and a receipt state (payStatus, receiptStatus: 0 any, 1 not yet,
        // 2 done, 3 in part); a statement's lines are its order's.
        endpoints.put("getStoresReconciliation.do", p -> {
            JsonArray bills = new JsonArray();
            for (var element : orders(p, "0")) {
                JsonObject order = element.getAsJsonObject();
                String state = order.get("paid").getAsBoolean() ? "1" : "0";
                if (!List.of("3", "5").contains(order.get("supplyFlag").getAsString()) || !createdIn(order, p)) continue;
                if (!List.of("0", String.valueOf(Integer.parseInt(state) + 1)).contains(p.get("payStatus"))
                        || !List.of("0", String.valueOf(Integer.parseInt(state) + 1)).contains(p.get("receiptStatus"))) continue;
                JsonObject bill = new JsonObject();
                bill.add("sheetNo", order.get("sheetNo"));
                bill.add("workDate", order.get("createDate"));
                bill.add("sheetAmt", order.get("sheetAmt"));
                bill.addProperty("payStatus", state);
                bill.addProperty("receiptStatus", state);
                bill.add("branchNo", order.get("branchNo"));
                bills.add(bill);
            }
            return bills;
        });
        endpoints.put("getStoresReconciliationDetail.do", p -> {
            JsonArray lines = new JsonArray();
            for (var element : order(p.get("sheetNo")).getAsJsonArray("items")) {
                JsonObject item = element.getAsJsonObject();
                JsonObject line = goods(item.get("itemNo").getAsString()).deepCopy();
                line.add("realQty", item.get("qty"));
                line.add("validPrice", item.get("price"));
                line.addProperty("subAmt", item.get("qty").getAsDouble() * item.get("price").getAsDouble());
                line.addProperty("sheetNo", p.get("sheetNo"));
                lines.add(line);
            }
            return lines;
        });
        // The branch's points: their flows, and the total they come to.
        endpoints.put("findSupplyAcclist.do", p -> user(p).get("pointFlows"));
        endpoints.put("getBranchPoint.do", p -> {
            double points = 0;
            for (var flow : user(p).getAsJsonArray("pointFlows")) points += flow.getAsJsonObject().get("accNum").getAsDouble();
            return points;
        });
        // The batches of goods delivered to branches: when each was made and when it expires.
        endpoints.put("queryItemBatch.do", p -> {
            JsonArray batches = new JsonArray();
            for (var batch : data.getAsJsonArray("itemBatches")) {
                if (batch.getAsJsonObject().get("itemNo").getAsString().equals(p.get("itemNo"))) batches.add(batch);
            }
            return batches;
        });
        endpoints.put("getRechargeSetting.do", p -> data.get("rechargePlans"));
        // Paying an unpaid order again: from the balance alone (payWay 2) it is paid at once; from
        // the balance in part (4, czPayAmtString) that part is taken; what is paid online waits for
        // the pay notice.
        endpoints.put("orderpay.do", p -> {
            JsonObject order = order(p.get("sheetNo"));
            if (order.get("paid").getAsBoolean()) throw new BusinessError("订单已支付");
            double fromBalance = Double.parseDouble(p.getOrDefault("czPayAmtString", "0"));
            if ("2".equals(p.get("payWay")) && fromBalance != owed(order)) throw new BusinessError("支付金额不符");
            if (List.of("2", "4").contains(p.get("payWay")) && fromBalance > 0) {
                if (user(p).get("availableAccAmt").getAsDouble() < fromBalance) throw new BusinessError("余额不足");
                addToBalance(user(p), -fromBalance, order.get("sheetNo").getAsString(), "订单余额支付");
                order.addProperty("czPayAmt", order.has("czPayAmt") ? order.get("czPayAmt").getAsDouble() + fromBalance : fromBalance);
            }
            order.addProperty("payWay", p.get("payWay"));
            if (owed(order) <= 0) {
                order.addProperty("paid", true);
                order.addProperty("acctFlag", "2");
            }
            JsonObject answer = new JsonObject();
            answer.add("sheetNo", order.get("sheetNo"));
            return answer;
        });
        // The branch's display contracts, by approval (approveFlag), and the photos it hands in for
        // one (picUrls: uploaded pictures, comma-separated).
        endpoints.put("getBranchExhibit.do", p -> {
            JsonArray exhibits = new JsonArray();
            for (var element : data.getAsJsonArray("exhibits")) {
                JsonObject exhibit = element.getAsJsonObject();
                if (exhibit.get("branchNo").getAsString().equals(user(p).get("branchNo").getAsString())
                        && exhibit.get("approveFlag").getAsString().equals(p.get("approveFlag"))) exhibits.add(exhibit);
            }
            return exhibits;
        });
        endpoints.put("submitExhibitFlow.do", p -> {
            for (String pic : p.get("picUrls").split(",")) if (!uploads.containsKey(pic)) throw new BusinessError("图片未上传");
            exhibit(p.get("exhibitNo")).addProperty("flowPicUrls", p.get("picUrls"));
            return null;
        });
        endpoints.put("saveBranchScanCode.do", p -> {
            // One record a branch, day and barcode: a later quantity replaces the earlier one.
            for (JsonObject record : lines(p.get("data"))) {
                record.addProperty("branchNo", user(p).get("branchNo").getAsString());
                scanRecords.removeIf(kept -> kept.get("branchNo").equals(record.get("branchNo")) && kept.get("itemSubno").equals(record.get("itemSubno"))
                        && kept.get("operDate").getAsString().substring(0, 10).equals(record.get("operDate").getAsString().substring(0, 10)));
                scanRecords.add(record);
            }
            return null;
        });
        // What a pay service needs to take what an order owes (out_trade_no, total): WeChat's pay
        // request for the app (payWay wx), Alipay's order string (zfb) or the bank's pay page
        // (ccbRmb). Whether it was paid comes later, in the pay service's notice.
        endpoints.put("getOnlinePayParameters.do", p -> {
            JsonObject order = order(p.get("out_trade_no"));
            if (order.get("paid").getAsBoolean() || owed(order) != Double.parseDouble(p.get("total"))) throw new BusinessError("支付金额不符");
            JsonObject answer = new JsonObject();
            switch (p.get("payWay")) {
                case "wx":
                    answer.add("appid", data.getAsJsonObject("wechat").get("wxAppId"));
                    answer.addProperty("partnerid", "1900000001");
                    answer.addProperty("prepayid", "wx" + p.get("out_trade_no"));
                    answer.addProperty("package", "Sign=WXPay");
                    answer.addProperty("noncestr", UUID.randomUUID().toString().replace("-", ""));
                    answer.addProperty("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
                    answer.addProperty("sign", AesCipher.md5(answer.toString()).toUpperCase());
                    return answer;
                case "zfb":
                    JsonObject para = new JsonObject();
                    para.addProperty("orderInfoV2", "out_trade_no=" + p.get("out_trade_no") + "&total_amount=" + p.get("total") + "&subject=" + p.get("body"));
                    answer.add("sParaTemp", para);
                    return answer;
                case "ccbRmb":
                    answer.addProperty("payUrl", "http://" + address() + "/supplyapp/b2bCcbPay/index.html?orderNo=" + p.get("out_trade_no") + "&payAmt=" + p.get("total"));
                    return answer;
                default:
                    throw new BusinessError("暂不支持该支付方式");
            }
        });
        // Returns: goods of received orders (supplyFlag 5) may go back, each line up to what was
        // received less what earlier returns took, for one of the return reasons.
        endpoints.put("getDrReturnType.do", p -> data.get("returnTypes"));
        endpoints.put("salesmanReturnItemSearch.do", p -> {
            JsonArray found = new JsonArray();
            String condition = p.getOrDefault("condition", "");
            List<JsonObject> returnableLines = returnableLines(p, null);
            for (var element : data.getAsJsonArray("goods")) {
                JsonObject goods = element.getAsJsonObject().deepCopy();
                if (!goods.get("itemName").getAsString().contains(condition) && !goods.get("itemSubno").getAsString().equals(condition)) continue;
                double returnable = 0;
                for (JsonObject line : returnableLines) {
                    if (line.get("itemNo").equals(goods.get("itemNo"))) returnable += line.get("realQty").getAsDouble();
                }
                goods.addProperty("enReturnGoods", returnable > 0 ? "1" : "0");
                goods.addProperty("maxSupplyQty", returnable);
                found.add(goods);
            }
            return found;
        });
        endpoints.put("getReturnYhSheetNo.do", p -> {
            JsonArray sheets = new JsonArray();
            for (var element : orders(p, "3")) {
                if (!returnableLines(p, element.getAsJsonObject().get("sheetNo").getAsString()).isEmpty()) sheets.add(element);
            }
            return sheets;
        });
        endpoints.put("getNeedByYhSheetNo.do", p -> {
            JsonArray lines = new JsonArray();
            returnableLines(p, p.get("sheetNo")).forEach(lines::add);
            return lines;
        });
        endpoints.put("submitReturnOrder.do", this::submitReturn);
        // The branch's return sheets (type 0 all, 3 those of a date range), each with its lines.
        endpoints.put("sheetSearch.do", p -> {
            JsonArray sheets = new JsonArray();
            for (var element : branchReturns(p)) {
                JsonObject master = element.getAsJsonObject().getAsJsonObject("master");
                if ("3".equals(p.get("type")) && !createdIn(master, p)) continue;
                JsonObject sheet = master.deepCopy();
                sheet.add("details", element.getAsJsonObject().get("details"));
                sheets.add(sheet);
            }
            JsonObject answer = new JsonObject();
            answer.add("sheet", sheets);
            return answer;
        });
        // The branch's return sheets (source 1), or else its delivery sheets: the orders delivered to
        // it or on their way, each with its lines.
        endpoints.put("searchReturnOrder.do", p -> "1".equals(p.get("source")) ? branchReturns(p) : deliverySheets(p));
        endpoints.put("getOrderFlow.do", p -> order(p.get("sheetNo")).get("flow"));
        // An order with its lines as goods (orderDetails).
        endpoints.put("getOrderDetail.do", p -> {
            JsonObject order = order(p.get("sheetNo")).deepCopy();
            order.add("realSheetAmt", order.get("sheetAmt"));
            JsonArray details = new JsonArray();
            for (var element : order.getAsJsonArray("items")) {
                JsonObject line = element.getAsJsonObject();
                JsonObject goods = goods(line.get("itemNo").getAsString()).deepCopy();
                // Ordered quantity, the price it was ordered at and the line's amount.
                goods.add("yhQty", line.get("qty"));
                goods.add("validPrice", line.get("price"));
                goods.add("price", line.get("price"));
                goods.addProperty("subAmt", line.get("qty").getAsDouble() * line.get("price").getAsDouble());
                details.add(goods);
            }
            order.add("orderDetails", details);
            return order;
        });
        endpoints.put("selectInvoiceHead.do", p -> heads(p));
        endpoints.put("addInvoiceHead.do", p -> {
            JsonObject head = new JsonObject();
            head.addProperty("id", UUID.randomUUID().toString());
            heads(p).add(invoiceHead(head, p));
            return head.get("id").getAsString();
        });
        endpoints.put("updateInvoiceHead.do", p -> {
            JsonObject head = heads(p).stream().filter(h -> h.get("id").getAsString().equals(p.get("id"))).findFirst()
                    .orElseThrow(() -> new BusinessError("没有此发票抬头"));
            invoiceHead(head, p);
            return null;
        });
        endpoints.put("deleteInvoiceHead.do", p -> {
            if (!heads(p).removeIf(h -> List.of(p.get("ids").split(",")).contains(h.get("id").getAsString()))) throw new BusinessError("没有此发票抬头");
            return null;
        });
        endpoints.put("emptyTheShoppingCart.do", p -> {
            carts.remove(sessions.get(p.get("token")));
            return null;
        });
        endpoints.put("searchItemCls.do", p -> p.containsKey("supcustNo") ? supplierClasses(p.get("supcustNo")) : data.get("categories"));
        endpoints.put("getAllPromotion.do", p -> data.get("allPromotions"));
        endpoints.put("itemSearch.do", p -> search("goods", p));
        endpoints.put("supplierItemSearch.do", p -> search("supplierGoods", p));
        // The flash-sale sessions: the MS promotions grouped by sheet, each with its period and goods.
        endpoints.put("getMsData.do", p -> {
            Map<String, JsonObject> sessions = new LinkedHashMap<>();
            for (var entry : data.getAsJsonObject("allPromotions").getAsJsonObject("MS").entrySet()) {
                JsonObject sale = entry.getValue().getAsJsonObject();
                JsonObject session = sessions.computeIfAbsent(sale.get("sheetNo").getAsString(), no -> {
                    JsonObject created = new JsonObject();
                    for (String key : List.of("sheetNo", "startDate", "endDate")) created.add(key, sale.get(key));
                    created.add("item", new JsonArray());
                    return created;
                });
                session.getAsJsonArray("item").add(goods(entry.getKey()));
            }
            JsonArray answer = new JsonArray();
            sessions.values().forEach(answer::add);
            return answer;
        });
        // The promotions of the suppliers asked for (supplierNo, comma-separated), under keys "TYPE:supplierNo".
        endpoints.put("getSupplierAllPromotion.do", p -> {
            JsonObject promotions = new JsonObject();
            for (var entry : data.getAsJsonObject("supplierPromotions").entrySet()) {
                if (List.of(p.getOrDefault("supplierNo", "").split(",")).contains(entry.getKey().substring(entry.getKey().indexOf(':') + 1))) promotions.add(entry.getKey(), entry.getValue());
            }
            return promotions;
        });
        // Claims a coupon of a batch (giveOutBatch) that the home page's popup offers: once a branch.
        endpoints.put("getCouponsByBatchNo.do", p -> {
            JsonObject batch = find("couponBatches", "batchNo", p.get("giveOutBatch"), "没有此优惠券");
            String branchNo = user(p).get("branchNo").getAsString();
            for (var coupon : data.getAsJsonArray("coupons")) {
                JsonObject held = coupon.getAsJsonObject();
                if (held.get("branchNo").getAsString().equals(branchNo) && batch.get("batchNo").equals(held.get("batchNo"))) throw new BusinessError("您已领取过该优惠券");
            }
            JsonObject coupon = batch.deepCopy();
            coupon.addProperty("id", "CP" + (data.getAsJsonArray("coupons").size() + 1));
            coupon.addProperty("couponsNo", batch.get("batchNo").getAsString() + String.format("%03d", data.getAsJsonArray("coupons").size() + 1));
            coupon.addProperty("branchNo", branchNo);
            coupon.addProperty("used", false);
            data.getAsJsonArray("coupons").add(coupon);
            return null;
        });
        endpoints.put("searchSupcust.do", p -> {
            JsonArray list = new JsonArray();
            for (var supplier : data.getAsJsonArray("suppliers")) {
                String no = supplier.getAsJsonObject().get("supplierNo").getAsString();
                if (!p.containsKey("supplierNo") || p.get("supplierNo").equals(no)) list.add(supplier);
            }
            return list;
        });
        endpoints.put("getHotItemNew.do", this::oftenBought);
        endpoints.put("getItemMapByBind.do", p -> {
            JsonObject goods = goods(p.get("bindItemNo"));
            if (!goods.has("itemQty")) throw new BusinessError("该商品没有基本单位");
            JsonObject map = new JsonObject();
            map.add("itemQty", goods.get("itemQty"));
            map.add("basicUnit", goods.get("basicUnit"));
            return map;
        });
        endpoints.put("getBranchSlae.do", p -> {
            double sold = 0;
            for (var element : data.getAsJsonArray("purchases")) {
                JsonObject purchase = element.getAsJsonObject();
                // Sold by the branch asked for, or to the branches of that distribution centre.
                JsonObject buyer = find("accounts", "branchNo", purchase.get("branchNo").getAsString(), "没有此门店");
                boolean of = p.get("branchNo").equals(buyer.get("branchNo").getAsString()) || p.get("branchNo").equals(buyer.get("dbBranchNo").getAsString());
                if (of && purchase.get("itemNo").getAsString().equals(p.get("itemNo"))) sold += purchase.get("qty").getAsDouble();
            }
            return sold;
        });
        endpoints.put("supplyCollect.do", p -> {
            Set<String> collected = favourites.computeIfAbsent(sessions.get(p.get("token")), k -> new LinkedHashSet<>());
            goods(p.get("itemNo"));
            if ("1".equals(p.get("status"))) collected.add(p.get("itemNo"));
            else collected.remove(p.get("itemNo"));
            return null;
        });
        endpoints.put("searchCollectByBranch.do", p -> {
            JsonArray list = new JsonArray();
            for (String itemNo : favourites.getOrDefault(sessions.get(p.get("token")), Set.of())) {
                JsonObject row = new JsonObject();
                row.addProperty("itemNo", itemNo);
                list.add(row);
            }
            return list;
        });
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
    }

    public BackendServer start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    /** host:port, as the app's "baseurl" setting holds it. */
    public String address() {
        return "127.0.0.1:" + http.getAddress().getPort();
    }

    /** Ends every login, as the backend does when a session times out. */
    public void expireSessions() {
        sessions.clear();
    }

    /** Publishes a release of the app, as the backend's admin does. */
    public void publishVersion(String version, String info) {
        data.getAsJsonObject("version").addProperty("shanghuVersion", version);
        data.getAsJsonObject("version").addProperty("shanghuVersionInfo", info);
    }

    /**
     * The pay service's notice of a payment made on the pay page of the WeChat mini program, given
     * the page's query: an order (orderNo, payAmt) is paid when the amount is what it owes; a
     * recharge (payType CZ, username, recharge_id, pay_amt) adds its plan's amount to the balance
     * when the amount is the plan's price.
     */
    public void payNotice(String query) {
        Map<String, String> paid = parse(query);
        double amount = Double.parseDouble(paid.getOrDefault("payAmt", paid.get("pay_amt")));
        if ("CZ".equals(paid.get("payType"))) {
            JsonObject plan = find("rechargePlans", "id", paid.get("recharge_id"), "没有此充值方案");
            if (plan.get("payAmt").getAsDouble() != amount) throw new BusinessError("充值金额不符");
            addToBalance(account(paid.get("username")), plan.get("rechargeAmt").getAsDouble(), "CZ" + now().replaceAll("\\D", ""), "门店充值");
            return;
        }
        JsonObject order = order(paid.get("orderNo"));
        if (order.get("paid").getAsBoolean() || owed(order) != amount) throw new BusinessError("支付金额不符");
        order.addProperty("paid", true);
        order.addProperty("acctFlag", "2");
    }

    public JsonObject voucher(String batchNo) {
        return find("orderMeetingCoupons", "batchNo", batchNo, "没有此兑换券");
    }

    public JsonObject exhibit(String exhibitNo) {
        return find("exhibits", "exhibitNo", exhibitNo, "没有此陈列");
    }

    /** The settings the backend's admin keeps for the app (its pay ways among them). */
    public JsonObject commonSetting() {
        return data.getAsJsonObject("commonSetting");
    }

    public JsonObject account(String username) {
        return find("accounts", "username", username, "账号不存在");
    }

    private boolean registered(String phone) {
        for (var account : data.getAsJsonArray("accounts")) {
            if (account.getAsJsonObject().get("username").getAsString().equals(phone)) return true;
        }
        return false;
    }

    /** The logged-in account of a request. */
    private JsonObject user(Map<String, String> p) {
        return account(sessions.get(p.get("token")));
    }

    /** Texts a code to the phone: the phone comes AES-encrypted and signed with the app's key. */
    private Object sendVerifyCode(Map<String, String> p) {
        String encrypted = p.get("phone");
        String sign = AesCipher.md5("code=" + AesCipher.getSecretKey() + "&phone=" + encrypted + "&version=1.0");
        if (!sign.equals(p.get("sign"))) {
            throw new BusinessError("签名错误");
        }
        String phone = AesCipher.decrypt(encrypted);
        if ("2".equals(p.get("type"))) {
            account(phone);
        }
        String code = String.valueOf(100000 + random.nextInt(900000));
        sentCodes.put(phone, code);
        return code;
    }

    private void checkCode(String phone, String code) {
        if (code == null || !code.equals(sentCodes.get(phone))) {
            throw new BusinessError("验证码错误");
        }
        sentCodes.remove(phone);
    }

    private Object login(Map<String, String> p) {
        JsonObject account = account(p.get("username"));
        if (!account.get("password").getAsString().equals(p.get("password"))) {
            throw new BusinessError("密码错误");
        }
        return session(account);
    }

    /** The account as the app stores it (Admin), with a new login token. */
    private JsonObject session(JsonObject account) {
        JsonObject admin = account.deepCopy();
        admin.remove("password");
        String token = UUID.randomUUID().toString();
        admin.addProperty("token", token);
        sessions.put(token, account.get("username").getAsString());
        return admin;
    }

    /** The goods of one promotion, a page at a time, with the count of all of them. */
    private Object promotionGoods(Map<String, String> p) {
        JsonArray itemNos = find("promotions", "sheetNo", p.get("promotionNo"), "没有此促销活动").getAsJsonArray("itemNos");
        JsonArray all = new JsonArray();
        for (var goods : data.getAsJsonArray("goods")) {
            if (itemNos.contains(goods.getAsJsonObject().get("itemNo"))) all.add(goods);
        }
        return page(all, p);
    }

    private JsonObject courier(String routeSendMan) {
        return find("couriers", "routeSendMan", routeSendMan, "没有此配送员");
    }

    /** Keeps the evaluation and takes its score into the courier's average. */
    private Object saveEvaluation(Map<String, String> p) {
        JsonObject courier = courier(p.get("routeSendMan"));
        int score = Integer.parseInt(p.getOrDefault("evaluationScore", "0"));
        if (score < 1 || score > 5) {
            throw new BusinessError("评分须在1到5之间");
        }
        courier.getAsJsonArray("scores").add(score);
        double sum = 0;
        for (var s : courier.getAsJsonArray("scores")) sum += s.getAsInt();
        courier.addProperty("avgAcc", Math.round(sum * 10 / courier.getAsJsonArray("scores").size()) / 10.0);
        evaluations.add(new HashMap<>(p));
        return null;
    }

    /** The notices sent to the logged-in branch that it has not cleared. */
    private Object notices(Map<String, String> p) {
        String branchNo = user(p).get("branchNo").getAsString();
        JsonArray list = new JsonArray();
        for (var notice : data.getAsJsonArray("notices")) {
            JsonObject row = notice.getAsJsonObject();
            if (row.get("receiveNo").getAsString().equals(branchNo) && !"2".equals(row.get("state").getAsString())) list.add(row);
        }
        return list;
    }

    /**
     * The branch's orders of a list (0 all, 1 to pay, 2 to receive, 3 done, 4 cancelled), newest
     * first. An order's supplyFlag: 1 submitted, 3 in delivery, 4 cancelled, 5 done.
     */
    private JsonArray orders(Map<String, String> p, String wanted) {
        String branchNo = user(p).get("branchNo").getAsString();
        JsonArray list = new JsonArray();
        for (int i = orders.size() - 1; i >= 0; i--) {
            JsonObject order = orders.get(i);
            String flag = order.get("supplyFlag").getAsString();
            boolean listed = wanted.equals("1") ? "0".equals(order.get("acctFlag").getAsString()) && !flag.equals("4")
                    : wanted.equals("2") ? flag.equals("1") || flag.equals("3")
                    : wanted.equals("3") ? flag.equals("5")
                    : wanted.equals("4") ? flag.equals("4")
                    : true;
            if (listed && order.get("branchNo").getAsString().equals(branchNo)) list.add(order);
        }
        return list;
    }

    /** The account's flows of a kind (flows: balance, frozenFlows: credit), newest first; none when it has none. */
    private JsonArray flows(Map<String, String> p, String kind) {
        JsonArray flows = user(p).has(kind) ? user(p).getAsJsonArray(kind) : new JsonArray();
        JsonArray newestFirst = new JsonArray();
        for (int i = flows.size() - 1; i >= 0; i--) newestFirst.add(flows.get(i));
        return newestFirst;
    }

    /** What is left to pay of an order: its amount less what the balance paid. */
    private static double owed(JsonObject order) {
        return Math.round((order.get("sheetAmt").getAsDouble() - (order.has("czPayAmt") ? order.get("czPayAmt").getAsDouble() : 0)) * 100) / 100.0;
    }

    /**
     * The lines of the branch's received orders (of one order, when sheetNo is given) that may
     * still go back, as goods: the order (sheetNo), the line (voucherId), its price (avgPrice)
     * and what is left to return (realQty, maxSupplyQty).
     */
    private List<JsonObject> returnableLines(Map<String, String> p, String sheetNo) {
        List<JsonObject> lines = new java.util.ArrayList<>();
        for (var element : orders(p, "3")) {
            JsonObject order = element.getAsJsonObject();
            if (sheetNo != null && !sheetNo.equals(order.get("sheetNo").getAsString())) continue;
            JsonArray items = order.getAsJsonArray("items");
            for (int i = 0; i < items.size(); i++) {
                JsonObject item = items.get(i).getAsJsonObject();
                double left = item.get("qty").getAsDouble() - returned(order.get("sheetNo").getAsString(), String.valueOf(i));
                if (left <= 0) continue;
                JsonObject line = goods(item.get("itemNo").getAsString()).deepCopy();
                line.add("sheetNo", order.get("sheetNo"));
                line.addProperty("voucherId", String.valueOf(i));
                line.add("avgPrice", item.get("price"));
                line.addProperty("realQty", left);
                line.addProperty("maxSupplyQty", left);
                lines.add(line);
            }
        }
        return lines;
    }

    /** The branch's return sheets (master and details), newest first. */
    private JsonArray branchReturns(Map<String, String> p) {
        JsonArray list = new JsonArray();
        for (int i = returns.size() - 1; i >= 0; i--) {
            if (returns.get(i).getAsJsonObject("master").get("branchNo").getAsString().equals(user(p).get("branchNo").getAsString())) list.add(returns.get(i));
        }
        return list;
    }

    /** The branch's orders in delivery (supplyFlag 3) or received (5), as sheets (master) with their lines (details). */
    private JsonArray deliverySheets(Map<String, String> p) {
        JsonArray sheets = new JsonArray();
        for (var element : orders(p, "0")) {
            JsonObject order = element.getAsJsonObject();
            if (!List.of("3", "5").contains(order.get("supplyFlag").getAsString())) continue;
            JsonObject master = order.deepCopy();
            master.add("orgiSheetAmt", order.get("sheetAmt"));
            JsonArray details = new JsonArray();
            for (var item : order.getAsJsonArray("items")) {
                JsonObject line = goods(item.getAsJsonObject().get("itemNo").getAsString()).deepCopy();
                line.add("realQty", item.getAsJsonObject().get("qty"));
                line.add("price", item.getAsJsonObject().get("price"));
                details.add(line);
            }
            JsonObject sheet = new JsonObject();
            sheet.add("master", master);
            sheet.add("details", details);
            sheets.add(sheet);
        }
        return sheets;
    }

    /** What the returns took of an order's line. */
    private double returned(String sheetNo, String voucherId) {
        double qty = 0;
        for (JsonObject sheet : returns) {
            for (var detail : sheet.getAsJsonArray("details")) {
                JsonObject line = detail.getAsJsonObject();
                if (sheetNo.equals(line.get("voucherNo").getAsString()) && voucherId.equals(line.get("voucherId").getAsString())) qty += line.get("realQty").getAsDouble();
            }
        }
        return qty;
    }

    /**
     * A return sheet from its lines (data: itemNo, realQty, returnType, avgPrice, and for a line of
     * an order its voucherNo and voucherId): each needs a reason and a quantity within what may go
     * back.
     */
    private Object submitReturn(Map<String, String> p) {
        List<JsonObject> lines = lines(p.get("data"));
        if (lines.isEmpty()) throw new BusinessError("请录入退货商品");
        double qty = 0;
        double amount = 0;
        JsonArray details = new JsonArray();
        for (JsonObject line : lines) {
            if (line.get("returnType").getAsString().isEmpty()) throw new BusinessError("请选择退货类型");
            double realQty = line.get("realQty").getAsDouble();
            double left = 0;
            for (JsonObject returnable : returnableLines(p, line.get("voucherNo").getAsString().isEmpty() ? null : line.get("voucherNo").getAsString())) {
                if (returnable.get("itemNo").equals(line.get("itemNo"))
                        && (line.get("voucherId").getAsString().isEmpty() || returnable.get("voucherId").equals(line.get("voucherId")))) left += returnable.get("realQty").getAsDouble();
            }
            if (realQty <= 0 || realQty > left) throw new BusinessError("退货数量超出可退数量");
            JsonObject detail = goods(line.get("itemNo").getAsString()).deepCopy();
            for (String key : List.of("realQty", "returnType", "avgPrice", "voucherNo", "voucherId", "productionDate")) detail.add(key, line.get(key));
            if (line.get("voucherNo").getAsString().isEmpty()) {
                // Returned by goods: each unit counts against a received order line, oldest order last.
                double rest = realQty;
                for (JsonObject returnable : returnableLines(p, null)) {
                    if (rest <= 0 || !returnable.get("itemNo").equals(line.get("itemNo"))) continue;
                    JsonObject part = detail.deepCopy();
                    double qtyOfLine = Math.min(rest, returnable.get("realQty").getAsDouble());
                    part.addProperty("realQty", qtyOfLine);
                    part.add("voucherNo", returnable.get("sheetNo"));
                    part.add("voucherId", returnable.get("voucherId"));
                    details.add(part);
                    rest -= qtyOfLine;
                }
            } else {
                details.add(detail);
            }
            qty += realQty;
            amount += realQty * line.get("avgPrice").getAsDouble();
        }
        JsonObject master = new JsonObject();
        master.addProperty("sheetNo", "TH" + now().substring(0, 10).replace("-", "") + String.format("%04d", returns.size() + 1));
        master.addProperty("branchNo", user(p).get("branchNo").getAsString());
        master.addProperty("createDate", now());
        master.addProperty("operType", "3");
        master.addProperty("refundState", "未退款");
        master.addProperty("sheetQty", qty);
        master.addProperty("sheetAmt", Math.round(amount * 100) / 100.0);
        master.addProperty("stockType", p.get("stockType"));
        master.addProperty("memo", p.getOrDefault("memo", ""));
        JsonObject sheet = new JsonObject();
        sheet.add("master", master);
        sheet.add("details", details);
        returns.add(sheet);
        return null;
    }

    /** The promotions the lines reach at settlement: full reductions and full gifts. */
    private JsonArray settlementPromotions(List<JsonObject> lines) {
        JsonArray reached = fullReductions(lines);
        reached.addAll(fullGifts(lines));
        return reached;
    }

    /**
     * The full gifts (allPromotions BF, in their period) that the lines reach: the goods one covers
     * must come to its reachVal, and its gift (giftItemNo, giftQty) is one set to choose.
     */
    private JsonArray fullGifts(List<JsonObject> lines) {
        JsonArray reached = new JsonArray();
        JsonArray gifts = data.getAsJsonObject("allPromotions").getAsJsonArray("BF");
        for (var element : gifts == null ? new JsonArray() : gifts) {
            JsonObject promotion = element.getAsJsonObject();
            if (!inPeriod(promotion, now())) continue;
            if (coveredAmount(promotion, lines) < promotion.get("reachVal").getAsDouble()) continue;
            JsonObject gift = new JsonObject();
            gift.add("id", promotion.get("id"));
            gift.add("itemNo", promotion.get("giftItemNo"));
            gift.add("itemName", promotion.get("giftName"));
            gift.add("qty", promotion.get("giftQty"));
            gift.add("unitNo", promotion.get("giftUnitNo"));
            JsonObject set = new JsonObject();
            set.addProperty("groupNo", "1");
            set.add("reachVal", promotion.get("reachVal"));
            set.add("items", new JsonArray());
            set.getAsJsonArray("items").add(gift);
            JsonObject answer = new JsonObject();
            answer.addProperty("promotionType", "BF");
            answer.add("promotionSheetNo", promotion.get("sheetNo"));
            answer.add("message", promotion.get("explain"));
            answer.add("memo", promotion.get("explain"));
            answer.add("items", new JsonArray());
            answer.getAsJsonArray("items").add(set);
            reached.add(answer);
        }
        return reached;
    }

    /** What the lines come to of the goods a promotion covers: all, or those of its classes, brands or goods (filterType 1, 2, 3). */
    private double coveredAmount(JsonObject promotion, List<JsonObject> lines) {
        double sum = 0;
        for (JsonObject line : lines) if (covers(promotion, line)) sum += line.get("qty").getAsDouble() * line.get("price").getAsDouble();
        return sum;
    }

    /** Whether a promotion covers a line's goods: all goods, or those of its classes, brands or goods (filterType 1, 2, 3). */
    private boolean covers(JsonObject promotion, JsonObject line) {
        String field = Map.of("1", "itemClsno", "2", "itemBrandno", "3", "itemNo").get(promotion.get("filterType").getAsString());
        return field == null || List.of(promotion.get("filterValue").getAsString().split(",")).contains(goods(line.get("itemNo").getAsString()).get(field).getAsString());
    }

    /** Whether a sheet was created on a day of the request's range (startDate to endDate, days). */
    private static boolean createdIn(JsonObject sheet, Map<String, String> p) {
        String day = sheet.get("createDate").getAsString().substring(0, 10);
        return day.compareTo(p.get("startDate")) >= 0 && day.compareTo(p.get("endDate")) <= 0;
    }

    /** Whether a promotion's period (startDate to endDate) holds the time. */
    private static boolean inPeriod(JsonObject promotion, String time) {
        return promotion.get("startDate").getAsString().compareTo(time) <= 0 && promotion.get("endDate").getAsString().compareTo(time) >= 0;
    }

    /**
     * The full reductions (allPromotions MJ, in their period) that the lines (itemNo, qty, price)
     * reach: the goods one covers (all, or those of its classes, brands or goods: filterType 1, 2,
     * 3) must come to its reachVal; it takes subMoney off, once or (bgType 1) for each time reached.
     */
    private JsonArray fullReductions(List<JsonObject> lines) {
        JsonArray reached = new JsonArray();
        JsonArray reductions = data.getAsJsonObject("allPromotions").getAsJsonArray("MJ");
        for (var element : reductions == null ? new JsonArray() : reductions) {
            JsonObject reduction = element.getAsJsonObject();
            if (!inPeriod(reduction, now())) continue;
            double sum = coveredAmount(reduction, lines);
            List<String> items = new java.util.ArrayList<>();
            for (JsonObject line : lines) if (covers(reduction, line)) items.add(line.get("itemNo").getAsString());
            double reach = reduction.get("reachVal").getAsDouble();
            if (sum < reach) continue;
            double times = "1".equals(reduction.get("bgType").getAsString()) ? Math.floor(sum / reach) : 1;
            JsonObject answer = new JsonObject();
            answer.addProperty("promotionType", "MJ");
            answer.add("promotionSheetNo", reduction.get("sheetNo"));
            answer.add("promotionId", reduction.get("id"));
            answer.addProperty("reachVal", reach);
            answer.addProperty("orderAmt", Math.round(sum * 100) / 100.0);
            answer.addProperty("bonousAmt", reduction.get("subMoney").getAsDouble() * times);
            answer.addProperty("promotionItemNo", String.join(",", items));
            answer.add("memo", reduction.get("explain"));
            answer.addProperty("onlinePayFlag", "0");
            reached.add(answer);
        }
        return reached;
    }

    /** What the lines that a coupon covers come to: all of them, or those of its goods (filterType 0), class (1) or brand (2). */
    private double covered(JsonObject coupon, List<JsonObject> lines) {
        String field = Map.of("0", "itemNo", "1", "itemClsno", "2", "itemBrandno").get(coupon.get("filterType").getAsString());
        double sum = 0;
        for (JsonObject line : lines) {
            boolean in = field == null;
            for (var filter : couponFilters(coupon)) in |= filter.getAsJsonObject().get("filterNo").getAsString().equals(goods(line.get("itemNo").getAsString()).get(field).getAsString());
            if (in) sum += line.get("qty").getAsDouble() * line.get("price").getAsDouble();
        }
        return sum;
    }

    /** The goods, classes or brands a coupon is limited to (filterDatas: filterNo, filterName). */
    private JsonArray couponFilters(JsonObject coupon) {
        String filters = coupon.get("filterDatas").getAsString();
        return filters.isEmpty() ? new JsonArray() : gson.fromJson(filters, JsonArray.class);
    }

    /** The branch's exchange vouchers from the order meeting (goods it has paid for and may take). */
    private JsonArray vouchers(Map<String, String> p) {
        JsonArray vouchers = new JsonArray();
        for (var coupon : data.getAsJsonArray("orderMeetingCoupons")) {
            if (coupon.getAsJsonObject().get("branchNo").getAsString().equals(user(p).get("branchNo").getAsString())) vouchers.add(coupon);
        }
        return vouchers;
    }

    /**
     * The branch's coupons of a status: 2 available, 3 used, 1 expired (its end passed unused),
     * valid within the date window the app sends (startDate to endDate, days), when it sends one.
     */
    private JsonArray coupons(Map<String, String> p, String status) {
        JsonArray list = new JsonArray();
        for (var element : data.getAsJsonArray("coupons")) {
            JsonObject coupon = element.getAsJsonObject();
            String state = coupon.get("used").getAsBoolean() ? "3" : coupon.get("endDate").getAsString().compareTo(now()) < 0 ? "1" : "2";
            boolean inWindow = !p.containsKey("startDate") || coupon.get("startDate").getAsString().compareTo(p.get("endDate") + " 23:59:59") <= 0
                    && coupon.get("endDate").getAsString().compareTo(p.get("startDate")) >= 0;
            if (state.equals(status) && inWindow && coupon.get("branchNo").getAsString().equals(user(p).get("branchNo").getAsString())) list.add(coupon);
        }
        return list;
    }

    /**
     * The branch's cart: the lines the app sends (itemNo, realQty, sourceNo, ...) replace the ones
     * held, a quantity of 0 removes a line, and the answer is the whole cart grouped by source.
     */
    private Object cart(Map<String, String> p) {
        String username = sessions.get(p.get("token"));
        Map<String, JsonObject> lines = carts.computeIfAbsent(username, k -> new LinkedHashMap<>());
        for (var element : gson.fromJson(p.getOrDefault("items", "[]"), JsonArray.class)) {
            JsonObject line = element.getAsJsonObject();
            String key = line.get("sourceNo").getAsString() + "/" + line.get("itemNo").getAsString();
            if (line.get("realQty").getAsDouble() <= 0) lines.remove(key);
            else lines.put(key, line);
        }
        return groups(account(username), lines.values());
    }

    /** Lines grouped by their source (the distribution centre or a supplier), each line as its goods with the quantity. */
    private JsonArray groups(JsonObject account, Iterable<JsonObject> lines) {
        Map<String, JsonObject> sources = new LinkedHashMap<>();
        for (JsonObject line : lines) {
            JsonObject source = sources.computeIfAbsent(line.get("sourceNo").getAsString(), no -> {
                JsonObject group = new JsonObject();
                group.addProperty("sourceNo", no);
                group.addProperty("branchNo", account.get("branchNo").getAsString());
                // A supplier's group: its name and minimum order.
                JsonObject supplier = null;
                for (var row : data.getAsJsonArray("suppliers")) if (row.getAsJsonObject().get("supplierNo").getAsString().equals(no)) supplier = row.getAsJsonObject();
                group.addProperty("sourceName", no.equals(account.get("dbBranchNo").getAsString()) ? account.get("dbBranchName").getAsString()
                        : supplier != null ? supplier.get("supplierName").getAsString() : no);
                group.addProperty("sourceType", line.has("sourceType") ? line.get("sourceType").getAsString() : "0");
                group.addProperty("startPrice", supplier != null ? supplier.get("minDeliveryMomey").getAsDouble() : 0);
                group.addProperty("normalTemperature", 0);
                group.addProperty("refrigeration", 0);
                group.add("datas", new JsonArray());
                return group;
            });
            JsonObject goods = goods(line.get("itemNo").getAsString()).deepCopy();
            goods.addProperty("realQty", line.get("realQty").getAsDouble());
            // The order promotion chosen for the line (a full reduction or gift) stays with it.
            if (line.has("currentPromotionNo") && line.get("currentPromotionNo").getAsString().matches("(MJ|BF|SZ|BG|MQ).*")) goods.add("currentPromotionNo", line.get("currentPromotionNo"));
            // A bundle's line carries its parts.
            if (goods.has("itemDetails")) goods.add("childGoodsList", goods.get("itemDetails"));
            source.getAsJsonArray("datas").add(goods);
        }
        JsonArray answer = new JsonArray();
        sources.values().forEach(answer::add);
        return answer;
    }

    /**
     * Creates an order from the lines the app sends (itemNo, qty, price; gifts at 0): the amount it
     * computes must be the app's (shouldPayAmt), and less the coupon chosen (couponsId) what it
     * asks to be paid (realPayAmt); goods taken on exchange vouchers come off them. Paid from the
     * balance (payWay 2) it takes the amount off the balance and is paid; in part from it (4) it
     * takes that part (czPayAmtString); cash on delivery (0) and online pay (1) leave the rest
     * unpaid until the money comes. The ordered goods leave the cart.
     */
    private Object saveOrder(Map<String, String> p) {
        JsonObject account = user(p);
        List<JsonObject> lines = lines(p.get("data"));
        if (lines.isEmpty()) throw new BusinessError("订单没有商品");
        double amount = 0;
        for (JsonObject line : lines) {
            goods(line.get("itemNo").getAsString());
            if (!"1".equals(line.has("isGift") ? line.get("isGift").getAsString() : "0")) {
                amount += line.get("qty").getAsDouble() * line.get("price").getAsDouble();
            }
        }
        amount = Math.round(amount * 100) / 100.0;
        if (Math.abs(amount - Double.parseDouble(p.getOrDefault("shouldPayAmt", "0"))) > 0.005) {
            throw new BusinessError("订单金额有误，应为" + amount);
        }
        // The full reductions the lines reach (mjData) and a coupon they reach take their amounts
        // off what is to be paid (realPayAmt).
        double off = 0;
        JsonArray reached = fullReductions(lines);
        for (JsonObject claimed : lines(p.getOrDefault("mjData", "").isEmpty() ? "[]" : p.get("mjData"))) {
            JsonObject reduction = null;
            for (var element : reached) if (element.getAsJsonObject().get("promotionSheetNo").equals(claimed.get("sheetNo"))) reduction = element.getAsJsonObject();
            if (reduction == null || reduction.get("bonousAmt").getAsDouble() != claimed.get("mjAmt").getAsDouble()) throw new BusinessError("满减活动有误");
            off += reduction.get("bonousAmt").getAsDouble();
        }
        JsonObject coupon = null;
        if (!p.getOrDefault("couponsId", "").isEmpty()) {
            coupon = find("coupons", "id", p.get("couponsId"), "没有此优惠券");
            if (!coupons(p, "2").contains(coupon) || covered(coupon, lines) < coupon.get("limitAmt").getAsDouble()) throw new BusinessError("优惠券不可用");
            off += coupon.get("subAmt").getAsDouble();
        }
        if (off > 0) {
            amount = Math.round((amount - off) * 100) / 100.0;
            if (Math.abs(amount - Double.parseDouble(p.getOrDefault("realPayAmt", "0"))) > 0.005) throw new BusinessError("实付金额有误，应为" + amount);
        }
        // Gifts (isGift 1, by the gift's id) must be ones the lines reach, within their quantity.
        JsonArray gifts = new JsonArray();
        for (var element : fullGifts(lines)) gifts.addAll(element.getAsJsonObject().getAsJsonArray("items").get(0).getAsJsonObject().getAsJsonArray("items"));
        for (JsonObject line : lines) {
            if (!"1".equals(line.has("isGift") ? line.get("isGift").getAsString() : "0") || !line.has("reachVal")) continue;
            boolean granted = false;
            for (var gift : gifts) {
                granted |= gift.getAsJsonObject().get("id").equals(line.get("id")) && line.get("qty").getAsDouble() <= gift.getAsJsonObject().get("qty").getAsDouble();
            }
            if (!granted) throw new BusinessError("赠品有误");
        }
        // Goods taken on exchange vouchers (orderMeetingData: itemNo, qty, batchNo) come off them.
        Map<JsonObject, Double> taken = new LinkedHashMap<>();
        List<JsonObject> voucherLines = lines(p.getOrDefault("orderMeetingData", "").isEmpty() ? "[]" : p.get("orderMeetingData"));
        for (JsonObject line : voucherLines) {
            JsonObject voucher = null;
            for (var element : vouchers(p)) {
                JsonObject candidate = element.getAsJsonObject();
                // A voucher for goods of several specs is taken in any of its specs.
                JsonObject goods = goods(line.get("itemNo").getAsString());
                boolean covers = candidate.get("itemNo").equals(line.get("itemNo")) || candidate.get("itemNo").equals(goods.get("parentItemNo"));
                if (covers && candidate.get("batchNo").equals(line.get("batchNo"))) voucher = candidate;
            }
            if (voucher == null || voucher.get("couponsQnty").getAsDouble() < line.get("qty").getAsDouble()) throw new BusinessError("兑换券不足");
            taken.put(voucher, line.get("qty").getAsDouble());
        }
        JsonObject order = new JsonObject();
        order.addProperty("sheetNo", "SO" + new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date()) + String.format("%04d", orders.size() + 1));
        order.addProperty("branchNo", account.get("branchNo").getAsString());
        order.addProperty("sheetAmt", amount);
        order.addProperty("payWay", p.get("payWay"));
        order.addProperty("deliveryType", p.getOrDefault("deliveryType", "0"));
        boolean balance = "2".equals(p.get("payWay"));
        // In part from the balance (payWay 4) the rest is paid online or on delivery.
        double fromBalance = balance ? amount : "4".equals(p.get("payWay")) ? Double.parseDouble(p.getOrDefault("czPayAmtString", "0")) : 0;
        if (account.get("availableAccAmt").getAsDouble() < fromBalance || fromBalance > amount) throw new BusinessError("余额不足");
        order.addProperty("paid", balance);
        order.addProperty("acctFlag", balance ? "2" : "0");
        order.addProperty("transNo", "YH");
        order.addProperty("createDate", now());
        if (coupon != null) {
            coupon.addProperty("used", true);
            order.add("couponsNo", coupon.get("couponsNo"));
        }
        taken.forEach((voucher, qty) -> {
            voucher.addProperty("couponsQnty", voucher.get("couponsQnty").getAsDouble() - qty);
            JsonObject log = voucher.deepCopy();
            log.addProperty("couponsQnty", qty);
            log.add("sheetNo", order.get("sheetNo"));
            log.add("useDate", order.get("createDate"));
            voucherLogs.add(log);
        });
        if (fromBalance > 0) {
            addToBalance(account, -fromBalance, order.get("sheetNo").getAsString(), "订单余额支付");
            order.addProperty("czPayAmt", fromBalance);
        }
        order.add("flow", new JsonArray());
        progress(order, "1", "订单已提交");
        JsonArray items = new JsonArray();
        lines.forEach(items::add);
        order.add("items", items);
        orders.add(totals(order, Double.parseDouble(p.getOrDefault("shouldPayAmt", "0"))));
        // The ordered goods leave the cart, those taken on vouchers too.
        List<JsonObject> ordered = new java.util.ArrayList<>(lines);
        ordered.addAll(voucherLines);
        Map<String, JsonObject> cart = carts.getOrDefault(sessions.get(p.get("token")), new LinkedHashMap<>());
        cart.keySet().removeIf(key -> ordered.stream().anyMatch(line -> key.endsWith("/" + line.get("itemNo").getAsString())));
        return order.get("sheetNo").getAsString();
    }

    /**
     * An order's figures as its lists show them: the goods' amount before reductions
     * (orgiSheetAmt), what is to be paid (realPayAmt), how many pieces (sheetQty) and lines
     * (detailSize).
     */
    private static JsonObject totals(JsonObject order, double goodsAmount) {
        double qty = 0;
        for (var item : order.getAsJsonArray("items")) qty += item.getAsJsonObject().get("qty").getAsDouble();
        order.addProperty("orgiSheetAmt", goodsAmount);
        order.addProperty("realPayAmt", order.get("sheetAmt").getAsDouble());
        order.addProperty("sheetQty", qty);
        order.addProperty("detailSize", order.getAsJsonArray("items").size());
        return order;
    }

    private static String now() {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
    }

    /** Adds to (or, negative, takes from) both balances the app reads. */
    private static void addToBalance(JsonObject account, double amount, String orderNo, String note) {
        JsonArray flows = account.getAsJsonArray("flows");
        JsonObject flow = new JsonObject();
        flow.addProperty("sheetNo", String.format("LS%06d", flows.size() + 1));
        flow.addProperty("memo", orderNo);
        flow.addProperty("dmMemo", note);
        flow.addProperty("createDate", now());
        flow.addProperty("busiAmt", amount);
        flow.addProperty("busiFrozenAmt", 0.0);
        flow.addProperty("preCzAmt", account.get("availableAccAmt").getAsDouble());
        for (String key : List.of("czAmt", "availableAccAmt", "availableCzAmt")) {
            account.addProperty(key, Math.round((account.get(key).getAsDouble() + amount) * 100) / 100.0);
        }
        flow.addProperty("availableCzAmt", account.get("availableAccAmt").getAsDouble());
        flows.add(flow);
    }

    /** Moves an order to a status, with a step in its progress. */
    private static void progress(JsonObject order, String supplyFlag, String operDesc) {
        order.addProperty("supplyFlag", supplyFlag);
        JsonObject step = new JsonObject();
        step.addProperty("sheetNo", order.get("sheetNo").getAsString());
        step.addProperty("createDate", now());
        step.addProperty("operDesc", operDesc);
        step.addProperty("status", supplyFlag);
        order.getAsJsonArray("flow").add(step);
    }

    private JsonObject order(String sheetNo) {
        return orders.stream().filter(o -> o.get("sheetNo").getAsString().equals(sheetNo)).findFirst()
                .orElseThrow(() -> new BusinessError("没有此订单"));
    }

    private List<JsonObject> heads(Map<String, String> p) {
        return invoiceHeads.computeIfAbsent(sessions.get(p.get("token")), k -> new CopyOnWriteArrayList<>());
    }

    /** Sets a head's taxpayer and tax number; both are needed. */
    private static JsonObject invoiceHead(JsonObject head, Map<String, String> p) {
        if (p.getOrDefault("taxpayer", "").isBlank() || p.getOrDefault("taxNumber", "").isBlank()) throw new BusinessError("请填写抬头和税号");
        head.addProperty("taxpayer", p.get("taxpayer"));
        head.addProperty("taxNumber", p.get("taxNumber"));
        return head;
    }

    private List<JsonObject> lines(String items) {
        List<JsonObject> lines = new java.util.ArrayList<>();
        for (var element : gson.fromJson(items == null ? "[]" : items, JsonArray.class)) lines.add(element.getAsJsonObject());
        return lines;
    }

    /**
     * What the lines cost: each at the price of a flash sale, first-order or limited special that
     * covers its goods and is in its period and within its limit, or else at the goods' price.
     */
    private double amount(List<JsonObject> lines) {
        double sum = 0;
        String now = now();
        for (JsonObject line : lines) {
            double qty = line.get("realQty").getAsDouble();
            double price = goods(line.get("itemNo").getAsString()).get("price").getAsDouble();
            for (String type : List.of("MS", "FS", "SD")) {
                JsonObject sales = data.getAsJsonObject("allPromotions").getAsJsonObject(type);
                JsonObject sale = sales == null ? null : sales.getAsJsonObject(line.get("itemNo").getAsString());
                if (sale != null && inPeriod(sale, now) && qty <= sale.get("limitedQty").getAsDouble() - sale.get("orderedQty").getAsDouble()) {
                    price = sale.get("price").getAsDouble();
                    break;
                }
            }
            sum += qty * price;
        }
        return Math.round(sum * 100) / 100.0;
    }

    /**
     * The distribution centre's goods, or the suppliers' (of supcustNo when given), of a category
     * (itemClsNo) or by name or barcode (condition), or of a barcode (itemSubno), or the specs of
     * a goods (parentItemNo), a page at a time.
     */
    private Object search(String table, Map<String, String> p) {
        String cls = p.getOrDefault("itemClsNo", "");
        String condition = p.getOrDefault("condition", "");
        String supplier = p.getOrDefault("supcustNo", "");
        String brand = p.getOrDefault("brandName", "");
        List<String> brands = p.containsKey("itemBrandnos") ? List.of(p.get("itemBrandnos").split(",")) : null;
        List<String> itemNos = p.containsKey("searchItemNos") ? List.of(p.get("searchItemNos").split(",")) : null;
        JsonArray found = new JsonArray();
        for (var element : data.getAsJsonArray(table)) {
            JsonObject goods = element.getAsJsonObject();
            if (goods.get("itemClsno").getAsString().startsWith(cls)
                    && (supplier.isEmpty() || supplier.equals(goods.get("supcustNo").getAsString()))
                    && (itemNos == null || itemNos.contains(goods.get("itemNo").getAsString()))
                    && (goods.get("itemName").getAsString().contains(condition) || goods.get("itemSubno").getAsString().equals(condition))
                    && (brand.isEmpty() || goods.has("itemBrandname") && goods.get("itemBrandname").getAsString().contains(brand))
                    && (brands == null || goods.has("itemBrandno") && brands.contains(goods.get("itemBrandno").getAsString()))
                    && (!p.containsKey("itemSubno") || goods.get("itemSubno").getAsString().equals(p.get("itemSubno")))
                    // The specs of a goods with several (specType 2) are listed under it alone, or
                    // found by their numbers, barcodes or names.
                    && (itemNos != null || p.containsKey("itemSubno") || goods.get("itemSubno").getAsString().equals(condition)
                        || !condition.isEmpty() && goods.has("specType") && "1".equals(goods.get("specType").getAsString())
                        || p.getOrDefault("parentItemNo", "").equals(goods.has("parentItemNo") ? goods.get("parentItemNo").getAsString() : ""))) {
                // Asked for a goods' units (searchItemNos), each unit is ordered as it is.
                if (itemNos != null && goods.has("hasList")) {
                    goods = goods.deepCopy();
                    goods.addProperty("hasList", false);
                }
                // A supplier's goods carry its name and minimum order.
                if (goods.has("supcustNo")) {
                    goods = goods.deepCopy();
                    JsonObject of = find("suppliers", "supplierNo", goods.get("supcustNo").getAsString(), "没有此供应商");
                    goods.add("supplierName", of.get("supplierName"));
                    goods.add("supcustLimit", of.get("minDeliveryMomey"));
                }
                found.add(goods);
            }
        }
        return page(found, p);
    }

    /** The goods the branch has bought: when last, how often and how many, from its purchases. */
    private Object oftenBought(Map<String, String> p) {
        String branchNo = user(p).get("branchNo").getAsString();
        Map<String, JsonObject> bought = new LinkedHashMap<>();
        for (var element : data.getAsJsonArray("purchases")) {
            JsonObject purchase = element.getAsJsonObject();
            if (!purchase.get("branchNo").getAsString().equals(branchNo)) continue;
            JsonObject goods = bought.computeIfAbsent(purchase.get("itemNo").getAsString(), no -> {
                JsonObject copy = goods(no).deepCopy();
                copy.addProperty("lastPurchaseDate", "");
                copy.addProperty("purchaseTimes", 0);
                copy.addProperty("purchaseQuantity", 0.0);
                return copy;
            });
            String date = purchase.get("operDate").getAsString();
            if (date.compareTo(goods.get("lastPurchaseDate").getAsString()) > 0) {
                goods.addProperty("lastPurchaseDate", date);
                goods.add("lastBuyCount", purchase.get("qty"));
            }
            goods.addProperty("purchaseTimes", goods.get("purchaseTimes").getAsInt() + 1);
            goods.addProperty("purchaseQuantity", goods.get("purchaseQuantity").getAsDouble() + purchase.get("qty").getAsDouble());
        }
        // Sorted (type) by the latest purchase (0), how often (1) or how many (2), most first.
        String key = List.of("lastPurchaseDate", "purchaseTimes", "purchaseQuantity").get(Integer.parseInt(p.getOrDefault("type", "0")));
        JsonArray answer = new JsonArray();
        bought.values().stream().sorted((a, b) -> key.equals("lastPurchaseDate") ? b.get(key).getAsString().compareTo(a.get(key).getAsString())
                : Double.compare(b.get(key).getAsDouble(), a.get(key).getAsDouble())).forEach(answer::add);
        return answer;
    }

    /** A supplier's goods classes, from the goods it sells. */
    private Object supplierClasses(String supplierNo) {
        Map<String, JsonObject> classes = new LinkedHashMap<>();
        for (var element : data.getAsJsonArray("supplierGoods")) {
            JsonObject goods = element.getAsJsonObject();
            if (!goods.get("supcustNo").getAsString().equals(supplierNo)) continue;
            classes.computeIfAbsent(goods.get("itemClsno").getAsString(), no -> {
                JsonObject cls = new JsonObject();
                cls.addProperty("itemClsno", no);
                cls.addProperty("itemClsname", goods.get("itemClsName").getAsString());
                cls.addProperty("isDisPlay", "1");
                cls.addProperty("sortNo", classes.size());
                return cls;
            });
        }
        JsonObject answer = new JsonObject();
        JsonArray list = new JsonArray();
        classes.values().forEach(list::add);
        answer.add("maintainCls", list);
        return answer;
    }

    public JsonObject goods(String itemNo) {
        for (var bundle : data.getAsJsonObject("allPromotions").getAsJsonArray("BD")) {
            if (bundle.getAsJsonObject().get("itemNo").getAsString().equals(itemNo)) return bundle.getAsJsonObject();
        }
        for (var goods : data.getAsJsonArray("supplierGoods")) {
            if (goods.getAsJsonObject().get("itemNo").getAsString().equals(itemNo)) return goods.getAsJsonObject();
        }
        return find("goods", "itemNo", itemNo, "没有此商品: " + itemNo);
    }

    /** The row of a data table whose key field has the value, or the business error. */
    private JsonObject find(String table, String key, String value, String error) {
        for (var row : data.getAsJsonArray(table)) {
            if (row.getAsJsonObject().get(key).getAsString().equals(value)) return row.getAsJsonObject();
        }
        throw new BusinessError(error);
    }

    /** One page (pageIndex, pageSize) of the rows, with the count of all of them. */
    private static JsonObject page(JsonArray all, Map<String, String> p) {
        int size = Integer.parseInt(p.getOrDefault("pageSize", "20"));
        int from = (Integer.parseInt(p.getOrDefault("pageIndex", "1")) - 1) * size;
        JsonArray page = new JsonArray();
        for (int i = from; i < Math.min(all.size(), from + size); i++) page.add(all.get(i));
        JsonObject answer = new JsonObject();
        answer.addProperty("itemClsQty", all.size());
        answer.add("itemData", page);
        return answer;
    }

    public JsonArray notices() {
        return data.getAsJsonArray("notices");
    }

    /** The home page's popups, which the backend's admin publishes. */
    public JsonArray popups() {
        return data.getAsJsonArray("popups");
    }

    private String text(String table, String key) {
        JsonObject texts = data.getAsJsonObject(table);
        if (key == null || !texts.has(key)) {
            throw new BusinessError("没有找到内容");
        }
        return texts.get(key).getAsString();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (uploads.containsKey(path)) {
            reply(exchange, "image/jpeg", uploads.get(path));
            return;
        }
        if (path.startsWith("/supplyapp/") && name.equals("index.html")) {
            reply(exchange, "text/html; charset=utf-8", page(path.split("/")[2]).getBytes(StandardCharsets.UTF_8));
            return;
        }
        requests.add(name);
        // The release's apk: a package of its version.
        if (path.equals(data.getAsJsonObject("version").get("shanghuDownload").getAsString())) {
            java.io.ByteArrayOutputStream apk = new java.io.ByteArrayOutputStream();
            try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(apk)) {
                zip.putNextEntry(new java.util.zip.ZipEntry("version"));
                zip.write(data.getAsJsonObject("version").get("shanghuVersion").getAsString().getBytes(StandardCharsets.UTF_8));
            }
            reply(exchange, "application/vnd.android.package-archive", apk.toByteArray());
            return;
        }
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        JsonObject answer = new JsonObject();
        if (outsideServices.containsKey(name)) {
            params.putAll(parse(new String(body, StandardCharsets.UTF_8)));
            reply(exchange, "application/json; charset=utf-8", gson.toJson(outsideServices.get(name).apply(params)).getBytes(StandardCharsets.UTF_8));
            return;
        }
        try {
            if (type != null && type.startsWith("multipart/form-data")) {
                params.putAll(multipart(body, type.substring(type.indexOf("boundary=") + 9)));
            } else {
                params.putAll(parse(new String(body, StandardCharsets.UTF_8)));
            }
            Function<Map<String, String>, Object> endpoint = openEndpoints.get(name);
            if (endpoint == null) {
                if (!sessions.containsKey(params.get("token"))) {
                    throw new BusinessError("-2", "登录失效，请重新登录");
                }
                endpoint = endpoints.get(name);
            }
            if (endpoint == null) {
                throw new BusinessError("服务端没有此接口: " + name);
            }
            answer.add("data", gson.toJsonTree(endpoint.apply(params)));
            answer.addProperty("code", "0");
            // The app shows a success's message, so only a save says something.
            answer.addProperty("msg", name.startsWith("save") ? "保存成功" : "");
        } catch (BusinessError e) {
            answer.addProperty("code", e.code);
            answer.addProperty("msg", e.getMessage());
        }
        reply(exchange, "application/json; charset=utf-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The backend's web pages that the app's WebViews show: a page's title and its links, each
     * calling the app's JS bridge (jsObj.toActivity) with the type code, data, title and source
     * (shipperNo, where it names one).
     */
    private String page(String name) {
        JsonObject page = data.getAsJsonObject("pages").getAsJsonObject(name);
        if (page == null) return "<html><body>404</body></html>";
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>")
                .append(page.get("title").getAsString()).append("</title></head><body>");
        for (var element : page.getAsJsonArray("links")) {
            JsonObject link = element.getAsJsonObject();
            html.append("<p><a href=\"javascript:jsObj.toActivity(").append(link.get("type").getAsInt()).append(",'")
                    .append(link.get("data").getAsString()).append("','").append(link.get("title").getAsString())
                    .append(link.has("shipperNo") ? "','" + link.get("shipperNo").getAsString() : "").append("')\">")
                    .append(link.get("title").getAsString()).append("</a></p>");
        }
        return html.append("</body></html>").toString();
    }

    private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * The fields of a multipart form; a file part (picFile) is kept as an upload under
     * /upload/images/{type}/ and its field holds that path, which uploadPic.do answers.
     */
    private Map<String, String> multipart(byte[] body, String boundary) {
        Map<String, String> fields = new HashMap<>();
        String form = new String(body, StandardCharsets.ISO_8859_1);
        byte[] file = null;
        String fileField = null;
        for (String part : form.split("--" + boundary)) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) continue;
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4, part.length() - 2);
            String field = headers.replaceAll("(?s).*?; name=\"([^\"]*)\".*", "$1");
            if (headers.contains("filename=")) {
                fileField = field;
                file = content.getBytes(StandardCharsets.ISO_8859_1);
            } else {
                fields.put(field, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        if (file != null) {
            String path = "/upload/images/" + fields.getOrDefault("type", "0") + "/" + UUID.randomUUID() + ".jpg";
            uploads.put(path, file);
            fields.put(fileField, path);
        }
        return fields;
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> params = new HashMap<>();
        if (form == null || form.isEmpty()) {
            return params;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    /** An answer with a business error code ("1" unless given) and its message. */
    static class BusinessError extends RuntimeException {
        final String code;

        BusinessError(String message) {
            this("1", message);
        }

        BusinessError(String code, String message) {
            super(message);
            this.code = code;
        }
    }
}
