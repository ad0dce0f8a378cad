// Stand-in for the github.ankushsachdeva emojicon library, which no registry here serves: one emoji.
package github.ankushsachdeva.emojicon.emoji

class Emojicon(val emoji: String)
