/*
 * Loads bundled rule assets as text and hands them to parsers, and every call rereads its files
 * with nothing cached. The role-aware drafter reads the roles file first to choose an items file.
 */
package app.welrerex.draft

import android.content.Context

/** `assets/draft-rules/` 로드. */
object DraftAssets {
    const val ITEMS = "draft-rules/items.ko.json"
    const val BANNED = "draft-rules/banned-judgement.ko.json"
    const val CHOICES = "draft-rules/choices.ko.json"
    const val ROLES = "draft-rules/roles.ko.json"

    /** 역할별 items 파일. 지정이 없으면 items.ko.json. */
    fun drafter(ctx: Context, role: String): RuleDrafter =
        RuleDrafter(
            assets(ctx, "draft-rules/${roles(ctx).itemsFile(role) ?: "items.ko.json"}"),
            banned(ctx),
        )

    /**
     * Reads the whole asset as text, and use closes the stream even when reading throws.
     */
    private fun assets(ctx: Context, path: String): String =
        ctx.assets.open(path).bufferedReader().use { it.readText() }

    fun drafter(ctx: Context): RuleDrafter =
        RuleDrafter(assets(ctx, ITEMS), banned(ctx))

    fun banned(ctx: Context): List<String> =
        BannedJudgement.parse(assets(ctx, BANNED))

    fun choices(ctx: Context): ChoiceBook =
        Choices.parse(assets(ctx, CHOICES))

    fun roles(ctx: Context): Roles =
        Roles(assets(ctx, ROLES))
}
