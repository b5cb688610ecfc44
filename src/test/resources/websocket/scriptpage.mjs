// Runs the viewer's script page in node as the debugger's browser would: the page's script elements in order, an
// inline one's text or the source its src names (against the document's base), with window, location and a
// document.write that takes a base element. Node's fetch and WebSocket (--experimental-websocket) are the
// browser's. Usage: node --experimental-websocket scriptpage.mjs http://127.0.0.1:<port>/
const page = process.argv[2];
let base = page;
globalThis.window = globalThis;
globalThis.location = new URL(page);
globalThis.document = {
    write(html) {
        const href = /<base href="([^"]*)"/.exec(html);
        if (href) base = new URL(href[1], base).href;
    }
};
const html = await (await fetch(page)).text();
for (const script of html.matchAll(/<script(?: src="([^"]*)")?>([\s\S]*?)<\/script>/g)) {
    const code = script[1] ? await (await fetch(new URL(script[1], base))).text() : script[2];
    (0, eval)(code);
}
