/*
 * Stand-in for billing (the payment provider and every call that would grant Premium). Payment
 * links point at this server's /pay/<invoiceId> page and stay unpaid; purchases from the app, gift
 * purchases and activations and trial activations are refused. Nothing here sets a user paid: only
 * test code may, by changing UserRecord directly.
 */
package ru.zendevia.app.stubs

private val st get() = ReplacementServer.state

/** Plan prices in roubles, as the app shows them. */
val PLAN_PRICES = mapOf("MONTHLY" to 333, "YEARLY" to 1990)
val SLOT_PRICES = mapOf("MONTHLY" to 111, "YEARLY" to 660)

/** Opens an unpaid invoice and answers the payment link. */
fun paymentLink(user: UserRecord, purpose: String, amount: Int): Reply {
    if (!st.purchasesEnabled) return json(200, "success" to false, "message" to "Оплата временно недоступна")
    val invoice = InvoiceRecord(st.invoices.size + 1000L, user.id, purpose, amount, now())
    st.invoices += invoice
    return json(200, "success" to true, "paymentUrl" to "${ReplacementServer.baseUrl}pay/${invoice.id}", "invoiceId" to invoice.id)
}

/** The answer to everything that would grant Premium without a payment. */
fun refused(message: String = "Оплата на тестовом сервере недоступна"): Reply = json(200, "success" to false, "message" to message)

fun Router.billingRoutes() {
    on("POST", "api/payment/create") { c ->
        val u = c.user()
        val base = PLAN_PRICES[c.field("period")] ?: fail(400, "Неизвестный тариф")
        val promo = c.field("promoCode")?.trim()?.uppercase()?.takeIf { it.isNotEmpty() }
        val percent = promo?.let { st.promos[it]?.get(c.field("period")) ?: fail(400, "Промокод недействителен") } ?: 0
        paymentLink(u, "plan ${c.field("period")}" + (promo?.let { " promo $it" } ?: ""), Math.round(base * (100 - percent) / 100.0).toInt())
    }
    on("POST", "api/payment/create-addon-slot") { c ->
        val u = c.user()
        if (!u.isPaid()) return@on json(200, "success" to false, "message" to "Дополнительные слоты доступны с подпиской Премиум")
        paymentLink(u, "addon-slot", SLOT_PRICES[u.period] ?: SLOT_PRICES.getValue("MONTHLY"))
    }
    on("POST", "api/payment/renew-addon-slot") { c ->
        val u = c.user()
        val slot = u.slots.firstOrNull { it.id == c.field("slotId") } ?: fail(404, "Слот не найден")
        if (slot.grantedByAdmin) return@on json(200, "success" to false, "message" to "Этот слот выдан бесплатно, продлевать его не нужно")
        paymentLink(u, "addon-slot renew ${slot.id}", SLOT_PRICES[u.period] ?: SLOT_PRICES.getValue("MONTHLY"))
    }
    on("POST", "api/gifts/send") { c ->
        c.user()
        if (!EMAIL.matches(c.field("email")?.trim().orEmpty())) fail(400, "Введите корректный e-mail")
        refused("Подарки на тестовом сервере недоступны: оплата не проводится")
    }
    on("POST", "api/gifts/activate") { c ->
        c.user()
        st.gifts[c.field("code")?.trim()?.uppercase()] ?: fail(404, "Подарочный код не найден")
        refused("Подарок не оплачен")
    }
    on("POST", "api/referral/activate-trial") { c ->
        val u = c.user()
        val blocked = u.devices.mapNotNull { st.trialBlockedUntil[it.androidId] }.filter { it > now() }.maxOrNull()
        val error = blocked?.let { "Пробный период на этом устройстве недоступен до ${iso(it)!!.take(10)}" }
            ?: "Пробный период на тестовом сервере недоступен"
        json(200, "success" to false, "error" to error)
    }
    on("POST", "api/users/me/purchase-subscription") { c ->
        c.user()
        refused("Нет сохранённого способа оплаты. Оплатите по ссылке")
    }
    on("POST", "api/users/me/purchase-addon-slot") { c ->
        c.user()
        refused("Нет сохранённого способа оплаты. Оплатите по ссылке")
    }
    on("GET", "pay/{invoiceId}") { c ->
        val inv = st.invoices.firstOrNull { it.id.toString() == c.params[0] } ?: fail(404, "Счёт не найден")
        val html = "<html><body><h1>Счёт №${inv.id}</h1><p>${inv.purpose}: ${inv.amountRub} ₽</p>" +
            "<p>${if (inv.paid) "Оплачен" else "Не оплачен: оплата на тестовом сервере недоступна"}</p></body></html>"
        Reply(200, "text/html; charset=utf-8", html.toByteArray())
    }
}
